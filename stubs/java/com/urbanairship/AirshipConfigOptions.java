// Stand-in for the Airship SDK (not the real library): the configuration the app builds for
// take-off; the stand-in keeps the values and the notification provider reads icon, colour and
// default channel from it.
package com.urbanairship;

public class AirshipConfigOptions {

    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;
    public final String fcmSenderId;
    public final String[] allowedTransports;
    public final int notificationIcon;
    public final int notificationAccentColor;
    public final String notificationChannel;

    private AirshipConfigOptions(Builder builder) {
        this.developmentAppKey = builder.developmentAppKey;
        this.developmentAppSecret = builder.developmentAppSecret;
        this.productionAppKey = builder.productionAppKey;
        this.productionAppSecret = builder.productionAppSecret;
        this.inProduction = builder.inProduction;
        this.fcmSenderId = builder.fcmSenderId;
        this.allowedTransports = builder.allowedTransports;
        this.notificationIcon = builder.notificationIcon;
        this.notificationAccentColor = builder.notificationAccentColor;
        this.notificationChannel = builder.notificationChannel;
    }

    /** The key of the pair chosen by the production flag. */
    public String getAppKey() {
        return inProduction ? productionAppKey : developmentAppKey;
    }

    public String getAppSecret() {
        return inProduction ? productionAppSecret : developmentAppSecret;
    }

    public static class Builder {
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        private String fcmSenderId;
        private String[] allowedTransports;
        private int notificationIcon;
        private int notificationAccentColor;
        private String notificationChannel;

        public Builder setDevelopmentAppKey(String appKey) {
            this.developmentAppKey = appKey;
            return this;
        }

        public Builder setDevelopmentAppSecret(String appSecret) {
            this.developmentAppSecret = appSecret;
            return this;
        }

        public Builder setProductionAppKey(String appKey) {
            this.productionAppKey = appKey;
            return this;
        }

        public Builder setProductionAppSecret(String appSecret) {
            this.productionAppSecret = appSecret;
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setFcmSenderId(String senderId) {
            this.fcmSenderId = senderId;
            return this;
        }

        public Builder setAllowedTransports(String[] allowedTransports) {
            this.allowedTransports = allowedTransports;
            return this;
        }

        public Builder setNotificationIcon(int notificationIcon) {
            this.notificationIcon = notificationIcon;
            return this;
        }

        public Builder setNotificationAccentColor(int notificationAccentColor) {
            this.notificationAccentColor = notificationAccentColor;
            return this;
        }

        public Builder setNotificationChannel(String channel) {
            this.notificationChannel = channel;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
