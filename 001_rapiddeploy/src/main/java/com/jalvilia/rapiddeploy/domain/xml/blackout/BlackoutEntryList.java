package com.jalvilia.rapiddeploy.domain.xml.blackout;

public class BlackoutEntryList {
}
