/*
 * Stand-in for the phone vendor's framework interface com.htc.widget.HtcListItemSeparable, which
 * list rows implement to say where separators go; this stand-in's lists draw none.
 */
package com.htc.widget;

public interface HtcListItemSeparable {
    boolean shouldDrawOnThis();

    boolean shouldSeparate(Object item);
}
