/*
 * Declares the event-record service on the lazy-model service contract; its methods join a
 * caller's transaction without starting one and no exception forces a rollback, while removeEvent
 * starts a transaction when none is active.
 */
package com.jalvilia.rapiddeploy.service.event;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface EventRecordService extends RapidDeployService, LazyModelService<EventRecord> {
	@Transactional(propagation = Propagation.REQUIRED)
	public void removeEvent(EventRecord event);
}
