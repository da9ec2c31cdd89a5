package com.altero.pugpigbolt.ui.tooltips;

// Coach-mark / tooltip state. No tooltips are shown in this program.
public class TooltipManager
{
}
