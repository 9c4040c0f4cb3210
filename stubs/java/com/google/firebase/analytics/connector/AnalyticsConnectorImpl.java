// Stand-in for com.google.firebase.analytics.connector.AnalyticsConnectorImpl
// (play-services-measurement-api). There is no analytics service in this build.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    public void logEvent(String origin, String name, Bundle params) {
        throw new UnsupportedOperationException("no analytics service in this build");
    }
}
