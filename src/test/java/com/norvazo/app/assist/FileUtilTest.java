/*
 * Checks that FileUtil.getPath returns null for a document under the Downloads provider authority
 * whose ID is not a plain number.
 */
package com.norvazo.app.assist;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** File paths of picked documents. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Test
	public void aDownloadsDocumentWithANonNumericIdHasNoPath() {
		Context context = RuntimeEnvironment.getApplication();
		String downloads = "com.android.providers.downloads.documents";
		ResolveInfo provider = new ResolveInfo();
		provider.providerInfo = new ProviderInfo();
		provider.providerInfo.authority = downloads;
		// A document provider is registered under the downloads authority, so the URI built below
		// counts as a document URI of that provider.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
		// The ID msf:12 is not numeric, which is the case under test.
		Uri uri = DocumentsContract.buildDocumentUri(downloads, "msf:12");
		assertNull(FileUtil.getPath(context, uri));
	}
}
