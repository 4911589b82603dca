package com.jalvilia.rapiddeploy.repository.event;

public class EventRecordRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.event.EventRecord> {
}
