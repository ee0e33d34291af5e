/*
 * Declares a Feign client for the image endpoint under /v1/venus/images on the
 * venus.application.name service. Its single call returns the raw Response so image bytes can be
 * streamed, and failures route to ImageFileFeignClientFallback.
 */
package com.torvevio.platform.venus.service.feign;

import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.venus.service.feign.fallback.ImageFileFeignClientFallback;

import feign.Response;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(qualifier = "ImageFileFeignClient",
        name = "${venus.application.name}",
        path = "/v1/venus/images",
        fallback = ImageFileFeignClientFallback.class,
        configuration = {FeignRequestInterceptor.class}
)
public interface ImageFileFeignClient {

    // Sends folder, imageFile, prefix and special as request parameters of one GET request.
    @GetMapping("imageQuery")
    Response imageQuery(@RequestParam("folder") String folder, @RequestParam("imageFile") String imageFile, @RequestParam("prefix") String prefix,
                        @RequestParam("special") String special);
}
