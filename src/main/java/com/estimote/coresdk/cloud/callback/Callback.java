package com.estimote.coresdk.cloud.callback;

import com.estimote.coresdk.common.exception.ApiException;

/**
 * A combined success/failure callback.
 *
 * @param <T> type of successfully parsed response object
 */
public interface Callback<T> {

  /**
   * Called with the parsed response object when the request succeeds.
   */
  void onSuccess(T response);

  /**
   * Called instead of onSuccess when the request fails.
   */
  void onFailure(ApiException failureInfo);

}
