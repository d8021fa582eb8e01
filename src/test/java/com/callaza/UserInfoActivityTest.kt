/*
 * Exercises the profile editor against the test server. The main scenario edits the nickname and
 * the gender through the gender dialog, picks an album image and answers the crop request with its
 * output Uri. It then saves and checks where the result lands: the server's user record, a
 * UserInfoDataBean posted on RxBus, and the userInfo string in preferences. The second scenario
 * checks that an empty or placeholder nickname only sets an error. The third checks that a camera
 * capture leads to cropping only when the result is RESULT_OK.
 */
package com.callaza

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.callaza.common.CameraHelper
import com.callaza.widget.AnimatedInputLayout
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.yalantis.ucrop.UCrop
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class UserInfoActivityTest : AppTest() {

    /**
     * Reads any text view by id; the !! fails the test if the id is missing from the screen.
     */
    private fun UserInfoActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun savesNicknameGenderAndCroppedAlbumAvatar() {
        val user = signIn()
        val screen = launch<UserInfoActivity>().get()
        assertEquals(user.nickName, screen.text(R.id.et_nickname))
        assertEquals("男", screen.text(R.id.et_gender))

        screen.findViewById<TextView>(R.id.et_nickname)!!.text = "小花"
        screen.findViewById<View>(R.id.et_gender)!!.performClick()
        val genderDialog = ShadowDialog.getLatestDialog() as AlertDialog
        genderDialog.findViewById<RadioButton>(R.id.rb_female)!!.performClick()
        genderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's effect is checked only after the main looper has run what the
        // click posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("女", screen.text(R.id.et_gender))
        // Reopening the dialog shows that the chosen gender is carried back into the radio group,
        // not only into the text field.
        screen.findViewById<View>(R.id.et_gender)!!.performClick()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<RadioButton>(R.id.rb_female)!!.isChecked)
        ShadowDialog.getLatestDialog().dismiss()

        // album pick -> copy into the app's image dir -> crop request -> avatar path
        screen.findViewById<View>(R.id.layout_avatar)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_navigation_album).performClick()
        // nextStartedActivityForResult removes the request it returns, so each call consumes one;
        // the crop request below and the null check in the camera test rely on this.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = File(app.filesDir, "album.jpg").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // uCrop is asked to crop the copy square in place; the test answers for the crop screen with its output Uri
        val crop = shadowOf(screen).nextStartedActivityForResult
        val copy = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI, Uri::class.java)!!
        assertEquals(copy, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI, Uri::class.java))
        // If either ratio extra were missing, the 0f default would make the quotient infinite or
        // NaN, so this also proves both were set.
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f) / crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f))
        // Equal lengths show the album file was copied byte for byte before cropping, not
        // re-encoded.
        assertEquals(picked.length(), File(copy.path!!).length())
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, copy))
        // mAvatarUrl holds the local crop path at this point; the server URL appears only after
        // saving.
        assertEquals(copy.path, screen.mAvatarUrl)

        var posted: UserInfoDataBean? = null
        // The identity transformer adds no thread switch, so the consumer runs wherever the post
        // happens; subscribing before the click lets it catch a post made during the save.
        val bus = RxBus.getInstance().subscribeOn(UserInfoDataBean::class.java, ObservableTransformer { it }, Consumer { posted = it })
        screen.findViewById<View>(R.id.btn_done)!!.performClick()
        waitFor("save chain") { screen.isFinishing }
        bus.dispose()

        val saved = api.getUserInfo(user.userToken).blockingFirst().data
        assertEquals("小花", saved.nickName)
        // The female choice is stored as sex "1".
        assertEquals("1", saved.sex)
        assertTrue(saved.headImg.startsWith(server.url()))
        assertEquals("小花", posted!!.nickName)
        // The cached profile must contain the server's headImg URL, not the local crop path.
        assertTrue(app.getSharedPreferences("callaza", Context.MODE_PRIVATE).getString("userInfo", "")!!.contains(saved.headImg))
    }

    @Test
    fun placeholderOrEmptyNicknameShowsErrorAndSendsNothing() {
        // opened before any profile was saved, the screen shows an empty form
        assertEquals("", launch<UserInfoActivity>().get().text(R.id.et_nickname))

        val user = signIn()
        val screen = launch<UserInfoActivity>().get()
        val layout = screen.findViewById<AnimatedInputLayout>(R.id.til_nickname)!!
        // An empty name and the placeholder text are rejected with the same error message.
        for (name in listOf("", "设置昵称")) {
            screen.findViewById<TextView>(R.id.et_nickname)!!.text = name
            screen.findViewById<View>(R.id.btn_done)!!.performClick()
            assertEquals("请设置昵称", layout.error.toString())
        }
        // Two seconds of main-looper time let any delayed work run before the test asserts that
        // the screen stayed open.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertFalse(screen.isFinishing)
        // The server still holds the original nickname, so neither click sent an update.
        assertEquals(user.nickName, api.getUserInfo(user.userToken).blockingFirst().data.nickName)
    }

    @Test
    fun cameraPhotoGoesToCropOnlyWhenTaken() {
        signIn()
        val screen = launch<UserInfoActivity>().get()
        screen.findViewById<View>(R.id.layout_avatar)!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.dialog_navigation_camera).performClick()
        val capture = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture is written to CameraHelper.imageUri, whose file path is later given to uCrop
        // as input.
        assertEquals(CameraHelper.imageUri, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))

        // A cancelled capture leaves the sheet open; the null below shows that no crop request was
        // started.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_CANCELED, null)
        assertTrue(sheet.isShowing)
        assertNull(shadowOf(screen).nextStartedActivityForResult)

        File(CameraHelper.imageFilePath).writeBytes(ByteArray(10))
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null)
        // A taken photo closes the sheet and passes the capture file's own path as the crop input.
        assertFalse(sheet.isShowing)
        val crop = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(CameraHelper.imageFilePath, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI, Uri::class.java)!!.path)
    }
}
