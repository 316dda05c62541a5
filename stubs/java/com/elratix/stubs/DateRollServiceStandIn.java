/*
 * Stand-in for the remote date-roll (market calendar) Thrift service, which is not available:
 * implements the generated DateRollService.Iface in-process from each market's time zone and
 * opening time, set from Spring as a map "MIC or UMIC" -> "Zone/Id,HH:mm" (e.g.
 * "XLON" -> "Europe/London,08:00"). A umic is looked up first, then the mic.
 * getMarketBusinessDate gives the local date (yyyyMMdd) of the instant in the market's zone, 0 for
 * an unknown market; getMarketTimeLineInfo gives one TRADE_START event at that business date's
 * (plus dayOffset days) opening time, and no events for other types or unknown markets.
 */
package com.elratix.stubs;

import com.elratix.generated.DateRollService;
import com.elratix.generated.Instant;
import com.elratix.generated.TimelineEvent;
import com.elratix.generated.TimelineEventType;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateRollServiceStandIn implements DateRollService.Iface {

    private static final class Market {
        final ZoneId zone;
        final LocalTime open;

        Market(ZoneId zone, LocalTime open) {
            this.zone = zone;
            this.open = open;
        }
    }

    private final Map<String, Market> markets = new HashMap<>();

    /** Each value is "time zone id,opening time HH:mm[:ss]". */
    public void setMarkets(Map<String, String> zoneAndOpenByMicOrUmic) {
        markets.clear();
        for (Map.Entry<String, String> entry : zoneAndOpenByMicOrUmic.entrySet()) {
            String[] parts = entry.getValue().split(",");
            markets.put(entry.getKey(), new Market(ZoneId.of(parts[0].trim()), LocalTime.parse(parts[1].trim())));
        }
    }

    private Market find(String mic, String umic) {
        Market market = umic == null ? null : markets.get(umic);
        return market != null || mic == null ? market : markets.get(mic);
    }

    private static LocalDate localDate(Market market, Instant instant) {
        return java.time.Instant.ofEpochSecond(instant.getSeconds(), instant.getNanos()).atZone(market.zone).toLocalDate();
    }

    @Override
    public long getMarketBusinessDate(long calendarVersion, String region, String mic, String umic, String calendarName, Instant instant) {
        Market market = find(mic, umic);
        if (market == null) {
            return 0;
        }
        LocalDate date = localDate(market, instant);
        return date.getYear() * 10000L + date.getMonthValue() * 100L + date.getDayOfMonth();
    }

    @Override
    public List<TimelineEvent> getMarketTimeLineInfo(long calendarVersion, String region, String mic, String umic, String calendarName,
                                                     Instant instant, int dayOffset, TimelineEventType eventType) {
        Market market = find(mic, umic);
        if (market == null || eventType != TimelineEventType.TRADE_START) {
            return Collections.emptyList();
        }
        ZonedDateTime open = ZonedDateTime.of(localDate(market, instant).plusDays(dayOffset), market.open, market.zone);
        TimelineEvent event = new TimelineEvent();
        event.setEventType(TimelineEventType.TRADE_START);
        event.setEventInstant(new Instant(open.toEpochSecond()).setNanos(0));
        event.setMic(mic);
        event.setUmic(umic);
        List<TimelineEvent> events = new ArrayList<>();
        events.add(event);
        return events;
    }
}
