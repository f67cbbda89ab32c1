// Stand-in for Play services places, old API (not served by any registry): a result list of
// PlaceLikelihood over the real AbstractDataBuffer (play-services-basement), held in memory.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.ArrayList;
import java.util.List;

public class PlaceLikelihoodBuffer extends AbstractDataBuffer<PlaceLikelihood> implements Result {
    private final List<PlaceLikelihood> items;
    private final Status status;

    public PlaceLikelihoodBuffer(List<PlaceLikelihood> items, Status status) {
        // No DataHolder backs this buffer; every override reads the list copied in here instead.
        super(null);
        this.items = new ArrayList<>(items);
        this.status = status;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PlaceLikelihood get(int position) {
        return items.get(position);
    }

    @Override
    public void release() {
        items.clear();
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
