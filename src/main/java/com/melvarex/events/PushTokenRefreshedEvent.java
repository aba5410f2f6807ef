/*
 * Carries a refreshed Firebase push token to EventBus subscribers, which read it with getToken.
 */
package com.melvarex.events;

/**
 * Posted on the default EventBus when Firebase issues a new push token.
 */
public class PushTokenRefreshedEvent {

    private final String token;

    public PushTokenRefreshedEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
