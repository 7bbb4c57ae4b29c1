package com.cisco.ts.cdm.soap.calendarservice;

/**
 * Stand-in for the generated Cisco IX calendar service client interface, which cannot be had. The
 * program calls none of its operations yet; clients are lent through it.
 */
public interface CalendarService {
}
