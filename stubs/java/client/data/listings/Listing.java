/*
 * Stand-in for the tick-data client library's listing (not available): a listing id with the
 * listing's description.
 */
package client.data.listings;

import com.elratix.generated.ListingDesc;

import java.io.Serializable;
import java.util.ArrayList;

public class Listing implements Serializable {

    private final ListingDesc desc;

    private Listing(ListingDesc desc) {
        this.desc = desc;
    }

    /** A listing known only by its id (no xignite details). */
    public static Listing havingId(long id) {
        return new Listing(new ListingDesc().setCtsListingID(id).setXigniteDetails(new ArrayList<>()));
    }

    public static Listing ofThriftListingDesc(ListingDesc desc) {
        return new Listing(desc.deepCopy());
    }

    public long getId() {
        return desc.getCtsListingID();
    }

    public ListingDesc toThriftListingDesc() {
        return desc.deepCopy();
    }
}
