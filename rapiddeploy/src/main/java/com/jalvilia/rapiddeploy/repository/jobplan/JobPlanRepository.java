package com.jalvilia.rapiddeploy.repository.jobplan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The job plans, each belonging to a user or a security group (its security name).
 */
@Named("jobPlanRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class JobPlanRepository extends JpaBase<JobPlan> {

    public JobPlanRepository() {
        super(JobPlan.class);
    }

    @Override
    public List<JobPlan> findAll() {
        // Sorting by name and then by id keeps plans that share a name in a stable order.
        return entityManager.createQuery("select p from JobPlan p order by p.name, p.id", JobPlan.class).getResultList();
    }

    /**
     * @return the plans belonging to those users or groups
     */
    public List<JobPlan> findBySecuriyNames(List<String> securityNames) {
        // With no owners given, no plan can match, so the query is skipped and a new, modifiable
        // empty list is returned.
        if (securityNames == null || securityNames.isEmpty()) {
            return new ArrayList<>();
        }
        return entityManager.createQuery("select p from JobPlan p where p.securityName in :names order by p.name, p.id",
                JobPlan.class).setParameter("names", securityNames).getResultList();
    }

    public List<JobPlan> findManyByName(String name) {
        return entityManager.createQuery("select p from JobPlan p where p.name = :name order by p.id", JobPlan.class)
                .setParameter("name", name).getResultList();
    }

    /**
     * @throws UniqueNameException when a plan of that name exists
     */
    public void checkPlanName(String name) throws UniqueNameException {
        // This rejects a name already used by any owner, which is stricter than insertPlan, where
        // only the same user or group counts.
        if (!findManyByName(name).isEmpty()) {
            throw new UniqueNameException("The job plan [" + name + "] already exists.");
        }
    }

    /**
     * Stores a new plan.
     *
     * @throws UniqueNameException when the same user or group has a plan of that name
     */
    public void insertPlan(JobPlan jobPlan) throws UniqueNameException {
        // A name must be unique within one owner, but two owners may each have a plan called, say,
        // "deploy".
        for (JobPlan plan : findManyByName(jobPlan.getName())) {
            // Objects.equals makes two plans with a null security name count as having the same
            // owner.
            if (Objects.equals(plan.getSecurityName(), jobPlan.getSecurityName())) {
                throw new UniqueNameException("The job plan [" + jobPlan.getName() + "] of [" + jobPlan.getSecurityName()
                        + "] already exists.");
            }
        }
        insert(jobPlan);
    }
}
