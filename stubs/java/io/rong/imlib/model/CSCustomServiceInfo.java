// Stand-in for RongCloud IMLib's io.rong.imlib.model.CSCustomServiceInfo (not served here): the builder the app uses.
package io.rong.imlib.model;

public class CSCustomServiceInfo {

    public static class Builder {
        public Builder referrer(String referrer) {
            return this;
        }

        public Builder nickName(String nickName) {
            return this;
        }

        public CSCustomServiceInfo build() {
            return new CSCustomServiceInfo();
        }
    }
}
