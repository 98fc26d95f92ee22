/*
 * Lists sound clips in a RecyclerView, where each row shows a title, the clip length read from its
 * audio resource, an indicator, and controls to select, preview or open a timer for the clip. A
 * single shared MediaPlayer plays one clip at a time, and selectedPosition with isPlaying decides
 * whether a row tap replaces, pauses or resumes it. Row taps are counted against clickThreshold.
 * The tap past it either opens a two-second countdown dialog that ends in openPreviewWithAd, or
 * opens an exit dialog that lowers the threshold. Interstitial ads are requested only once consent
 * allows, and the context must be a MainActivity because it is cast to one for consent and ad
 * display.
 */
package ringtones

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import model.SoundItem
import com.google.android.gms.ads.MobileAds
import com.belvotia.soundboard.R
import com.belvotia.soundboard.activity.MainActivity
import com.belvotia.soundboard.activity.MyApplications
import com.belvotia.soundboard.activity.RingtonePreviewActivity
import com.belvotia.soundboard.activity.TimerActivity
import storage.SelectionStore
import consent.GoogleMobileAdsConsentManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * items is edited in place: when allowRemove is set, deselecting a row removes its item from this
 * list. Selection is stored by title, so items with equal titles share one selected flag.
 */
class RingtonesAdapter(
    private val context: Context,
    private val items: ArrayList<SoundItem>,
    private val allowRemove: Boolean
   ) : RecyclerView.Adapter<RingtonesAdapter.SoundViewHolder>() {

    /**
     * Holds at most one loaded interstitial. It is cleared after dismissal or a failed show, and
     * loadInterstitial only asks for a new one while this is null.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * This starts at NO_POSITION, so the first tap always creates a player. Preview and timer set it
     * back, since a stopped player can't start again.
     */
    var selectedPosition = RecyclerView.NO_POSITION

    private val selectionStore = SelectionStore(context)

    /**
     * True from a load request until its callback runs, so repeated loadInterstitial calls cannot
     * start a second request.
     */
    private var adLoading = false
    /**
     * Counts taps across all rows, not per row, and goes back to 0 each time a tap passes
     * clickThreshold.
     */
    var clickNumber = 0
        private set

    private var coinBalance = 12

    private var exitDialog: Dialog? = null
    /**
     * Readable from outside so CloseCountdown can check and dismiss the dialog it belongs to.
     */
    var interstitialDialog: Dialog? = null
        private set
    /**
     * The one player shared by every row; togglePlayback and openPreviewWithAd release the
     * previous instance before creating a new one.
     */
    var mediaPlayer: MediaPlayer? = null
    private var durationPlayer: MediaPlayer? = MediaPlayer()
    /**
     * The adapter's own record of playback; togglePlayback reads this flag rather than asking the
     * player.
     */
    var isPlaying = false

    private var duration: Int = 0
    private var selectionChanged = false

    private val consentManager = GoogleMobileAdsConsentManager.getInstance(context)
    /**
     * Lets initializeAds run its body once, even though both init and the consent callback may
     * call it.
     */
    private val adRequested = AtomicBoolean(false)

    /**
     * initializeAds is tried at once and again when gathering finishes, so ads start from
     * whichever call first finds canRequestAds true.
     */
    init {
        // Consent handling
        consentManager.gatherConsent(context as MainActivity) { error ->
            if (error != null) {
                Log.w("RingtunesFragmentInterstitialAd",
                    String.format("%s: %s", error.errorCode, error.message))
            }
            if (consentManager.canRequestAds()) {
                initializeAds()
            }
        }
        if (consentManager.canRequestAds()) {
            initializeAds()
        }
    }

    /**
     * Shifts clickThreshold by points, which may be negative, and copies the result into
     * coinBalance. From 12, a reward of 10 gives 22 and the exit penalty gives 10. Nothing keeps
     * the threshold above zero; at zero or below, every row tap goes to the dialog branch.
     */
    private fun addClickPoints(points: Int) {
        clickThreshold += points
        coinBalance = clickThreshold
        Log.d("TAG", "addMaxclick_Coins_counterPoint: " + clickThreshold)
    }

    private fun initializeAds() {
        if (adRequested.getAndSet(true)) return
        val activity: Activity = context as MainActivity

        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .setTestDeviceIds(listOf("ABCDEF012345"))
                .build()
        )


        // SDK initialization runs on a worker thread; the first ad request follows from there.
        Thread { loadAdsInBackground(activity) }.start()
    }

    /**
     * loadInterstitial runs as soon as initialize returns, not from its empty completion listener.
     * runOnUiThread moves it to the main thread, where adLoading and mInterstitialAd are otherwise
     * read and written.
     */
    private fun loadAdsInBackground(activity: Activity) {
        MobileAds.initialize(context) {}
        activity.runOnUiThread { loadInterstitial() }
    }

    /**
     * Number of row taps allowed before the dialog branch; it starts at 12 and changes only
     * through addClickPoints.
     */
    var clickThreshold = 12
        private set
    private var defaultCount   = 5
    /**
     * Added to clickThreshold each time openPreviewWithAd opens a preview, whether or not an ad
     * was shown.
     */
    var rewardPoints   = 10
        private set
    /**
     * Applied when the exit dialog closes, so each exit lowers the threshold by 2.
     */
    private var dismissPenalty = -2

    /**
     * The dialog can't be closed by back press or an outside tap; the countdown finishing is its
     * only way out. The row index is found here and passed on, and the countdown opens that row's
     * preview when it ends.
     */
    private fun showClickDialog(item: SoundItem) {
        val index = items.indexOf(item)
        interstitialDialog = Dialog(context, R.style.CustomDialog).apply {
            setContentView(R.layout.dialog_click_counter)
            setCancelable(false)
            val countdown = findViewById<TextView>(R.id.countdown)
            setOnShowListener(ShowListenerDialog(countdown, this@RingtonesAdapter, index))
            setOnDismissListener { interstitialDialog!!.cancel() }
            show()
        }
    }

    /**
     * Acts only while the flag says playing. stop is skipped if the clip has already ended on its
     * own, but the flag is cleared either way.
     */
    fun stopPlayback() {
        if (isPlaying) {
            Log.e("statusMp3", "click to exit")
            mediaPlayer?.takeIf { it.isPlaying }?.stop()
            isPlaying = false
        }
    }

    inner class SoundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootLayout: ConstraintLayout = itemView.findViewById(R.id.root)
        val iconView: ImageView = itemView.findViewById(R.id.icon)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val durationView: TextView = itemView.findViewById(R.id.duration)
        val indicatorView: View = itemView.findViewById(R.id.indicator)
        val timerLayout: LinearLayout = itemView.findViewById(R.id.timer)
        val selectLayout: LinearLayout = itemView.findViewById(R.id.select)
        val previewLayout: LinearLayout = itemView.findViewById(R.id.preview)

        init {
            itemView.tag = itemView
        }


        fun togglePlayback() {
            val current = items[adapterPosition]

            // A tap on a different row releases and replaces the player. A tap on the current row
            // toggles pause and resume.
            if (selectedPosition != layoutPosition) {
                selectedPosition = layoutPosition

                // Stop and reset run only while the old player is sounding; release follows in
                // every case, so a paused or finished player is freed too.
                mediaPlayer?.takeIf { it.isPlaying }?.apply {
                    Log.e("statusMp3", "click to stop->reset->start")
                    stop()
                    reset()
                }
                mediaPlayer?.release()

                // Inside apply, isPlaying is the new player's own property. It is false right
                // after create, so start runs. If create fails, mediaPlayer becomes null and the
                // null-safe calls on this row do nothing.
                mediaPlayer = MediaPlayer.create(context, current.resId)?.apply {
                    if (!isPlaying) {
                        start()
                    }
                }

                isPlaying = true
            } else {
                // On the same row, the adapter's flag, not the player's state, picks pause or
                // resume.
                if (isPlaying) {
                    Log.e("statusMp3", "click to pause")
                    mediaPlayer?.pause()
                    isPlaying = false
                } else {
                    Log.e("statusMp3", "click to play2")
                    mediaPlayer?.start()
                    isPlaying = true
                }
            }
        }
    }

    /**
     * Starts the countdown only once the dialog is visible. The class is nested rather than inner,
     * so the adapter is passed in.
     */
    class ShowListenerDialog(
        private val textView: TextView,
        private val adapter: RingtonesAdapter,
        private val position: Int
    ) : DialogInterface.OnShowListener {

        override fun onShow(dialogInterface: DialogInterface) {
            val duration: Int = 2000
            // textView.text is read here, before any tick, and kept as the fixed prefix for every
            // update, so digits never pile up.
            CloseCountdown(
                textView, textView.text, adapter, position, duration.toLong()
            ).start()
        }
        /**
         * Ticks every 100 ms for the given length.
         */
        class CloseCountdown(
            private val textView: TextView,
            private val sequence: CharSequence,
            private val adapter: RingtonesAdapter,
            private val position: Int,
            millis: Long
        ) : CountDownTimer(millis, 100) {

            /**
             * The +1 turns truncated seconds into a count that never shows 0: with 2000 ms, 1950
             * ms left shows 2 and 900 ms left shows 1.
             */
            override fun onTick(millisUntilFinished: Long) {
                val newValue = String.format(
                    Locale.getDefault(), "%s%d", sequence,
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1
                )
                textView.text = newValue
            }

            /**
             * The preview path for the saved row starts before the dialog is dismissed. Nothing
             * happens if the dialog is no longer showing.
             */
            override fun onFinish() {
                if (adapter.interstitialDialog!!.isShowing) {
                    adapter.openPreviewWithAd(position)
                    adapter.interstitialDialog!!.dismiss()
                    Log.e("newClickTime",
                        "click show:NewcounterPoint:" + adapter.clickThreshold + "___,NewclickNumber:" +
                                adapter.clickNumber + "NewMaxclicks:" + adapter.maxClicks
                    )
                }
            }
        }
    }


    /**
     * On success the ad is stored for openPreviewWithAd. On failure only the loading flag is
     * cleared and no retry is made here, so the next request waits for another call.
     */
    fun loadInterstitial() {
        if (adLoading || mInterstitialAd != null) return
        adLoading = true
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            context,
            context.getString(R.string.interstitial_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                    adLoading = false
                    Log.i("RingtunesFragmentInterstitialAd", loadAdError.message)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    adLoading = false
                    Log.i("RingtunesFragmentInterstitialAd", "onAdLoaded")
                }
            }
        )
    }

    private var minClicks = 1
    var maxClicks = 2
        private set

    /**
     * The dialog can't be cancelled. Tapping the exit view closes it and applies dismissPenalty,
     * for example 12 becomes 10.
     */
    fun showExitDialog() {
        exitDialog = Dialog(context, R.style.CustomDialog).apply {
            setCancelable(false)
            setContentView(R.layout.dialog_exit)
            findViewById<TextView>(R.id.exit).setOnClickListener {
                exitDialog!!.dismiss()
                addClickPoints(dismissPenalty)
            }
            show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sound, parent, false)
        return SoundViewHolder(view)
    }

    override fun onBindViewHolder(holder: SoundViewHolder, position: Int) {
        val item = items[position]
        // Selection is reloaded from the store by title on each bind, so the stored flag replaces
        // whatever the item held.
        item.isSelected = selectionStore.isSelected(item.title)
        if (item.isSelected) {
            holder.selectLayout.isSelected = true
        } else {
            holder.selectLayout.isSelected = false
        }

        // Selecting never removes a row. Deselecting clears the stored flag and also drops the row
        // when allowRemove is set.
        holder.selectLayout.setOnClickListener {
            if (!holder.selectLayout.isSelected) {
                holder.selectLayout.isSelected = true
                item.isSelected = true
                selectionStore.setSelected(item.title, true)
            } else {
                holder.selectLayout.isSelected = false
                item.isSelected = false
                selectionStore.setSelected(item.title, false)
                if (allowRemove) {
                    // The position is read for the removal and again for the notification. No
                    // update is pending between them, so both read the same index.
                    items.removeAt(holder.adapterPosition)
                    notifyItemRemoved(holder.adapterPosition)
                    selectionChanged = true
                }
            }
        }

        holder.titleView.text = item.title

        // A separate player is created on every bind only to read the clip length, then released.
        durationPlayer = MediaPlayer.create(context, item.resId)
        duration = durationPlayer!!.duration
        durationPlayer!!.release()

        // The duration is in milliseconds. For 75000 ms the minutes are 1 and the seconds are 75 -
        // 60 = 15, shown as 01:15.
        val formattedTime = String.format(
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration.toLong()))
        )

        holder.durationView.text = formattedTime

        // Background codes 257..261 select the matching indicator drawable
        when (item.background) {
            // Any other code sets no drawable, so the view keeps the background it already had.
            257 -> holder.indicatorView.setBackgroundResource(R.drawable.indicator_1)
            258 -> holder.indicatorView.setBackgroundResource(R.drawable.indicator_2)
            259 -> holder.indicatorView.setBackgroundResource(R.drawable.indicator_3)
            260 -> holder.indicatorView.setBackgroundResource(R.drawable.indicator_4)
            261 -> holder.indicatorView.setBackgroundResource(R.drawable.indicator_5)
        }

        // Clicks up to the threshold play the sound; the next one shows the ad countdown or the exit dialog
        holder.rootLayout.setOnClickListener {
            // The pre-increment counts this tap first. With a threshold of 12, taps 1 to 12 toggle
            // playback, and tap 13 opens a dialog and resets the count, so the next 12 taps play
            // again.
            if (++clickNumber <= clickThreshold) {
                Log.e("newClickTime","click show:counterPoint:" +
                        clickThreshold + "___,clickNumber:" + clickNumber + "maxclicks:" + maxClicks
                )
                holder.togglePlayback()
            } else {
                if (MyApplications.isInterstitialAdFlag) {
                    // The current clip stops before the countdown; the preview path later creates
                    // a new player for this row.
                    mediaPlayer?.takeIf { it.isPlaying }?.stop()
                    showClickDialog(item)
                } else {
                    showExitDialog()
                }
                clickNumber = 0
            }
        }

        // Preview and timer look the row up by its position at tap time, not by the item captured
        // at bind.
        holder.previewLayout.setOnClickListener {
            mediaPlayer?.takeIf { it.isPlaying }?.stop()
            selectedPosition = RecyclerView.NO_POSITION
            openRingtonePreview(holder.adapterPosition)
        }

        holder.timerLayout.setOnClickListener {
            mediaPlayer?.takeIf { it.isPlaying }?.stop()
            selectedPosition = RecyclerView.NO_POSITION
            openTimer(holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The extra named position carries the item's resource id, and bg carries the background code.
     * The Uri is built only for the log line.
     */
    fun openRingtonePreview(position: Int) {
        val item = items[position]
        val intent = Intent(context, RingtonePreviewActivity::class.java)
        intent.putExtra("position", item.resId)
        intent.putExtra("title", item.title)
        intent.putExtra("filename", item.filename)
        intent.putExtra("bg", item.background)
        Log.e("statusMp3", "show sound file." + item.background + "__" + Uri.parse(item.background.toString()))
        context.startActivity(intent)
    }

    /**
     * The item and intent are fixed here, before any ad is shown, so the later callbacks open this
     * row's preview.
     */
    fun openPreviewWithAd(position: Int) {
        val previewIntent = Intent(context, RingtonePreviewActivity::class.java)
        val item = items[position]
        previewIntent.putExtra("position", item.resId)
        previewIntent.putExtra("title", item.title)
        previewIntent.putExtra("filename", item.filename)
        previewIntent.putExtra("bg", item.background)

        // Without a loaded ad, playback, the reward and the preview happen at once. With an ad, they
        // wait for its dismissal, or happen as without an ad if it fails to show.
        if (mInterstitialAd != null) {
            // The callback is set before show so this ad's dismissal or failure runs the steps
            // below.
            mInterstitialAd!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Log.d("RingtunesFragmentInterstitialAd", "Ad dismissed fullscreen content.")
                        // Clearing the used ad before calling loadInterstitial lets its guard
                        // allow a new request.
                        mInterstitialAd = null
                        mediaPlayer?.release()
                        mediaPlayer = MediaPlayer.create(context, item.resId)
                        mediaPlayer?.takeIf { !it.isPlaying }?.start()
                        addClickPoints(rewardPoints)
                        context.startActivity(previewIntent)
                        loadInterstitial()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.e("RingtunesFragmentInterstitialAd", "Ad failed to show fullscreen content.")
                        // Clearing the failed ad sends the retry down the no-ad path, and lets
                        // loadInterstitial request a fresh one.
                        mInterstitialAd = null
                        openPreviewWithAd(position)
                        loadInterstitial()
                    }
                }


            // The cast requires the context to be a MainActivity, as in initializeAds.
            mInterstitialAd?.show(context as MainActivity)
        } else {
            // The old player is freed, the clip starts, the threshold grows by rewardPoints and
            // the preview opens, all without waiting for an ad.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(context, item.resId)
            mediaPlayer?.takeIf { !it.isPlaying }?.start()
            addClickPoints(rewardPoints)
            context.startActivity(previewIntent)
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }



    /**
     * Sends the resource id under position, with title and filename. Unlike the preview, no
     * background code is passed.
     */
    fun openTimer(position: Int) {
        val item = items[position]
        val intent = Intent(context, TimerActivity::class.java)
        intent.putExtra("position", item.resId)
        intent.putExtra("title", item.title)
        intent.putExtra("filename", item.filename)
        context.startActivity(intent)
    }
}
