/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows what is to be posted on the user's wall (text, photos, link) with a Share and a Cancel
 * button. Share posts it with a wall.post request; the listener hears the outcome.
 */
public class VKShareDialog extends DialogFragment {

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }

    private static int lastPostId;

    private CharSequence text;
    private VKPhotoArray photos = new VKPhotoArray();
    private String linkTitle;
    private String link;
    private VKShareDialogListener listener;

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setUploadedPhotos(VKPhotoArray photos) {
        this.photos = photos;
    }

    public void setAttachmentLink(String linkTitle, String link) {
        this.linkTitle = linkTitle;
        this.link = link;
    }

    public void setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder(text == null ? "" : text);
        for (VKApiPhoto photo : photos) {
            message.append('\n').append(photo.toAttachmentString());
        }
        if (link != null) {
            message.append('\n').append(linkTitle).append(": ").append(link);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("VK")
                .setMessage(message)
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onVkShareCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onVkShareCancel();
    }

    private void share() {
        List<CharSequence> attachments = new ArrayList<CharSequence>();
        for (VKApiPhoto photo : photos) {
            attachments.add(photo.toAttachmentString());
        }
        if (link != null) {
            attachments.add(link);
        }
        new VKRequest("wall.post", VKUtil.paramsFrom("message", TextUtils.isEmpty(text) ? "" : text.toString(),
                "attachments", TextUtils.join(",", attachments))).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // The post id passed on is a counter shared by all dialogs in the process,
                // counting up from 1, and is not read from the response; the VK SDK passes the id
                // of the post that wall.post created.
                listener.onVkShareComplete(++lastPostId);
            }

            @Override
            public void onError(VKError error) {
                listener.onVkShareError(error);
            }
        });
    }
}
