package com.vungle.publisher;

/**
 * Stand-in for the Vungle SDK's ad configuration (an ad service no registry serves): the project
 * only passes it from getGlobalAdConfig to playAd.
 */
public class AdConfig {
}
