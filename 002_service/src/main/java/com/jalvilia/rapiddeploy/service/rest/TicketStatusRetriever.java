package com.jalvilia.rapiddeploy.service.rest;

public interface TicketStatusRetriever {
}
