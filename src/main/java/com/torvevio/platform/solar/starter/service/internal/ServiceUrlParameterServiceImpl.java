/*
 * Brings the stored parameters of one service URL in line with a list of parameter descriptions,
 * and deletes parameters in bulk by URL id or by registry id. save loads the URL's current
 * parameters and indexes them by name. It then updates each match in place, or creates a new
 * entity for an unknown name, and deletes every name the incoming list no longer holds. Each
 * public method runs in a transaction.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlParameterEntity;
import com.torvevio.platform.solar.starter.repository.ServiceUrlParameterRepository;
import com.torvevio.platform.solar.starter.service.ServiceUrlParameterService;
import com.torvevio.platform.solar.starter.vo.swagger.ParameterVo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 
 * 实现类：服务接口参数服务实现类
 * @description
 * 服务接口参数服务实现类
 *
 */
@Service("ServiceUrlParameterServiceImpl")
public class ServiceUrlParameterServiceImpl implements ServiceUrlParameterService {

	@Autowired
	private ServiceUrlParameterRepository serviceUrlParameterRepository;

	@Override
	@Transactional
	public Set<ServiceUrlParameterEntity> save(ServiceUrlEntity serviceUrl, List<ParameterVo> parameters) {
		// A null URL fails here with NullPointerException before any query; the URL's id is used
		// next to load its current parameters.
		Validate.notNull(serviceUrl, "接口对象不能为空");
		Set<ServiceUrlParameterEntity> result = new HashSet<ServiceUrlParameterEntity>();
		Set<ServiceUrlParameterEntity> oldParameter = serviceUrlParameterRepository.findByServiceUrl(serviceUrl.getId());
		// If two stored parameters share a name, the first one met stays in the map; the other is
		// neither updated nor deleted by this call.
		Map<String, ServiceUrlParameterEntity> oldParamMap = oldParameter.stream()
				.collect(Collectors.toMap(ServiceUrlParameterEntity::getName, Function.identity(), (p, q) -> p));
		if (!CollectionUtils.isEmpty(parameters)) {
			for (ParameterVo parameterVo : parameters) {
				// Removing the match marks it as still in use, so after the loop the map holds
				// only stale parameters; a name repeated in the input finds nothing the second
				// time and gets a new entity.
				ServiceUrlParameterEntity parameter = oldParamMap.remove(parameterVo.getName());
				if (parameter == null) {
					parameter = new ServiceUrlParameterEntity();
				}
				parameter.setDescription(parameterVo.getDescription());
				parameter.setIn(parameterVo.getIn());
				parameter.setName(parameterVo.getName());
				parameter.setRequired(parameterVo.isRequired());
				parameter.setServiceUrl(serviceUrl);
				// A null or blank type is stored as "object", so the column is always filled.
				if (StringUtils.isNotBlank(parameterVo.getType())) {
					parameter.setType(parameterVo.getType());
				} else {
					parameter.setType("object");
				}
				serviceUrlParameterRepository.save(parameter);
				result.add(parameter);
			}
		}
		// With a null or empty list, every stored parameter of the URL is deleted here and an
		// empty set is returned.
		oldParamMap.forEach((k, v) -> {
			serviceUrlParameterRepository.delete(v);
		});
		return result;
	}

	@Override
	@Transactional
	public void deleteByUrl(String urlId) {
		Validate.notBlank(urlId, "接口ID不能为空！！");
		serviceUrlParameterRepository.deleteByUrl(urlId);
	}

	@Override
	@Transactional
	public void deleteByRegister(String registerId) {
		Validate.notBlank(registerId, "注册中心不能为空!!");
		serviceUrlParameterRepository.deleteByRegister(registerId);
	}

}
