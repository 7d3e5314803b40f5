// Stand-in for the BaasBox SDK's BaasQuery: builds the criteria of a document query (see BaasDocument.fetchAll).
package com.baasbox.android;

public class BaasQuery {

    public static class Criteria {
    }

    public static class Builder {
        public Builder pagination(int page, int records) { return this; }
        public Builder orderBy(String order) { return this; }
        public Criteria criteria() { return new Criteria(); }
    }

    public static Builder builder() {
        return new Builder();
    }
}
