/*
 * Fallback for ImageFileFeignClient whose imageQuery ignores its arguments and builds a Response
 * with a zero-length body.
 */
package com.torvevio.platform.venus.service.feign.fallback;

import com.torvevio.platform.venus.service.feign.ImageFileFeignClient;

import feign.Response;

import org.springframework.stereotype.Component;

@Component
public class ImageFileFeignClientFallback implements ImageFileFeignClient {
    @Override
    public Response imageQuery(String folder, String imageFile, String prefix, String special) {
        byte[] body = new byte[0];
        return Response.builder().body(body).build();
    }
}
