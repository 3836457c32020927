package com.estimote.coresdk.cloud.google;

import com.estimote.coresdk.b.f.a.d.a;
import com.estimote.coresdk.b.f.a.d.n;
import com.estimote.coresdk.cloud.google.model.BeaconsResponse;
import com.estimote.coresdk.cloud.google.model.ObservationRequest;

public interface BeaconService {

  /**
   * apiKey is bound under the name "key"; the request object carries only the observations.
   */
  void resolveObservations(@a ObservationRequest request,
                           @n(a = "key") String apiKey,
                           com.estimote.coresdk.b.f.a.a_2<BeaconsResponse> callback);
}
