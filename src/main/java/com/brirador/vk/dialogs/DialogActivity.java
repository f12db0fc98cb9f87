/*
 * Shows the VK SDK share dialog as soon as the activity is created. The dialog is filled from the
 * launching intent's "text", "photo", "link" and "link_name" extras. The outcome is reported
 * through AirLinker.sendMessage under "share": a completed share sends a "success" response, while
 * cancel and error both send "fail". Each listener callback sends its one message and then
 * finishes the activity.
 */
package com.brirador.vk.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brirador.vk.AirLinker;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.dialogs.VKShareDialog;

public class DialogActivity extends FragmentActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent dataIntent = this.getIntent();
        final String link = dataIntent.getStringExtra("link");
        final String link_name = dataIntent.getStringExtra("link_name");

        VKPhotoArray photos = new VKPhotoArray();
        String photo = dataIntent.getStringExtra("photo");
        // One photo entry is added, built from the "photo" extra as it stands, when there is one.
        if (photo != null)
            photos.add(new VKApiPhoto(photo));
        VKShareDialog dialog = new VKShareDialog();
        dialog.setText(dataIntent.getStringExtra("text"));
        dialog.setUploadedPhotos(photos);
        // The link attachment needs both a title and a URL. If either extra is missing, no link is
        // attached, but the text and any photo are still passed to the dialog.
        if (link != null && link_name != null)
            dialog.setAttachmentLink(link_name,link);
        // Cancel and error send the same "fail" payload, so the receiving side cannot tell them
        // apart; the postId and VKError are not forwarded.
        dialog.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
            @Override
            public void onVkShareComplete(int postId) {
                AirLinker.sendMessage("share","{\"response\":\"success\"}");
                DialogActivity.this.finish();
            }

            @Override
            public void onVkShareCancel() {
                AirLinker.sendMessage("share","{\"response\":\"fail\"}");
                DialogActivity.this.finish();
            }

            @Override
            public void onVkShareError(VKError error) {
                AirLinker.sendMessage("share","{\"response\":\"fail\"}");
                DialogActivity.this.finish();
            }
        });
        // The dialog is a fragment shown through this activity's support fragment manager, under
        // the tag "VK_SHARE_DIALOG".
        dialog.show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
