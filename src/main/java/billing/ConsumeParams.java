/*
 * Holds the purchase token for a consume request; instances come only from the builder, which
 * refuses to build until a token has been set.
 */
package billing;

public final class ConsumeParams {
    private String purchaseToken;

    private ConsumeParams() {
    }

    public static ConsumeParams.Builder builder() {
        return new ConsumeParams.Builder();
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public ConsumeParams build() {
            // Only a null token is refused; any non-null string passes.
            if (this.purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            } else {
                ConsumeParams params = new ConsumeParams();
                // Each build makes a new instance holding the current token, so later setter calls
                // on the builder leave instances already built unchanged.
                params.purchaseToken = this.purchaseToken;
                return params;
            }
        }

        public ConsumeParams.Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
