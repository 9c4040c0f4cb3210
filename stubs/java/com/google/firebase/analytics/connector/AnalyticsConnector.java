// Stand-in for com.google.firebase.analytics.connector.AnalyticsConnector (firebase-measurement-connector).
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
