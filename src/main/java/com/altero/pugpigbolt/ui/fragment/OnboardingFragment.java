package com.altero.pugpigbolt.ui.fragment;

/** The onboarding screens (argument slideIn). */
public class OnboardingFragment extends DestinationFragment
{
}
