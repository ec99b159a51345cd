package com.pelnora.bossapp.run;

/** Host steps and stand-ins of this part (see README). */
public class TormerixHost extends HostPart {
}
