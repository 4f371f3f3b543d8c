package com.brivirix.hd3.domain.meeting;

/**
 * The reader of meeting responses in fetched MIME messages, which JobFetchItemOperation creates
 * (DomainFactory.createMeetingResponseParserManager()) and hands to EmlManager.emlParser with
 * each MIME body. EmlManager reads only the bodies of a MIME, so no member of it is called yet.
 */
public class MeetingResponseParser {
}
