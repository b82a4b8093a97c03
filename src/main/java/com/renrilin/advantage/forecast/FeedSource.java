/*
 * Holds a feed's product id and state code; the no-argument constructor keeps the defaults
 * "IDW14199" and "WA".
 */
package com.renrilin.advantage.forecast;

public class FeedSource {
    private String productId = "IDW14199";
    private String state = "WA";

    public FeedSource(String productid, String state, String location_id) {
        this.productId = productid;
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public String getProductId() {
        return productId;
    }

    public FeedSource(){
    }
}
