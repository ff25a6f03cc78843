// Stand-in for Play services' DataApi (data layer): a put data item is added to Wearable.sent; an
// asset is read from its bytes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataApi {

	public static class GetFdForAssetResult {
		private final Asset asset;

		GetFdForAssetResult(Asset asset) {
			this.asset = asset;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(asset.data);
		}
	}

	public void putDataItem(GoogleApiClient client, PutDataRequest request) {
		Wearable.sent.add(request);
	}

	public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
		return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(asset));
	}
}
