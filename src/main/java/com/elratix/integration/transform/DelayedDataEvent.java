/*
 * Wraps a data event with its due time in epoch milliseconds so a DelayQueue releases it once that
 * time has passed, earlier due times first.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;

import java.io.Serializable;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedDataEvent implements Delayed, Serializable {

  final long delay;
  final DataEvent dataEvent;
  private final Long rank;

  public DelayedDataEvent(DataEvent dataEvent, long delay, Long rank) {
    this.delay = delay;
    this.dataEvent = dataEvent;
    this.rank = rank;
  }

  private DelayedDataEvent() {this(null, 0, 0L);}

  @Override
  public long getDelay(TimeUnit unit) {
    return unit.convert(delay - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(Delayed delayed) {

    if (delayed == this) {
      return 0;
    }

    if (delayed instanceof DelayedDataEvent) {
      long diff = this.delay - ((DelayedDataEvent) delayed).delay;
      return (diff == 0) ? this.rank.compareTo(((DelayedDataEvent) delayed).rank) : (diff < 0) ? -1 : 1;
    }

    long d = (getDelay(TimeUnit.MILLISECONDS) - delayed.getDelay(TimeUnit.MILLISECONDS));
    return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
  }

  @Override
  public String toString() {
    return "Delay: " + delay + "\n" + dataEvent;
  }


}
