/*
 * Implements the event-record service as the bean named eventRecordService, handing the lazy-model
 * base class its repository and deleting events by id.
 */
package com.jalvilia.rapiddeploy.service.event.impl;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.event.EventRecordService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named(value = "eventRecordService")
public class EventRecordServiceImpl extends AbstractLazyModelService<EventRecord> implements EventRecordService {

	@Inject
	private EventRecordRepository eventRecordRepository;

	@Override
	public void removeEvent(EventRecord event) {
		// Only the id is read, so an event object that is detached or out of date still deletes
		// the stored record; a null event throws NullPointerException here.
		eventRecordRepository.deleteById(event.getId());
	}

	@Override
	protected JpaBase<EventRecord> getEntityRepository() {
		// Exposes the injected event repository to the lazy-model base class through the JpaBase
		// type it works with.
		return (JpaBase) eventRecordRepository;
	}

}
