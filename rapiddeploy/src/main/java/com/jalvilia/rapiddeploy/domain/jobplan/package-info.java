/**
 * Job plans: pipelines of steps, each step with an optional action and the deployment and promotion
 * jobs it runs. A plan is stored as a {@link com.jalvilia.rapiddeploy.domain.jobplan.JobPlan} entity
 * whose plan data is the XML of a {@link com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
