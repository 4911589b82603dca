/*
 * Serves environment properties as a named injectable bean by passing each call to one injected
 * repository. The generic operations inherited from AbstractLazyModelService reach that same
 * repository through getEntityRepository.
 */
package com.jalvilia.rapiddeploy.service.deploy.impl;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.deploy.EnvironmentPropertyService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named(value = "environmentPropertyService")
public class EnvironmentPropertyServiceImpl extends AbstractLazyModelService<EnvironmentProperty> implements EnvironmentPropertyService {
    @Inject
    private EnvironmentPropertyRepository environmentPropertyRepository;

    @Override
    public EnvironmentProperty findById(Integer id) {
        return environmentPropertyRepository.findById(id);
    }

    @Override
    public void insertProperty(EnvironmentProperty environmentProperty) {
        environmentPropertyRepository.insert(environmentProperty);
    }

    @Override
    public void deleteProperty(EnvironmentProperty environmentProperty) {
        // Only the entity's id reaches the repository, so the passed object must carry the id of
        // the stored row; its other fields play no part.
        environmentPropertyRepository.deleteById(environmentProperty.getId());
    }

    @Override
    protected JpaBase<EnvironmentProperty> getEntityRepository() {
        // The raw cast gives the base class its JpaBase view through an unchecked conversion.
        return (JpaBase) environmentPropertyRepository;
    }
}
