package com.jalvilia.rapiddeploy.domain.event;

public class EventRecord {
    public enum Status {}
    public enum Type {}
}
