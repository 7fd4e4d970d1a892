/*
 * Manages alarms in one dialog: a list of saved alarms, plus an add/edit panel where the user
 * picks hour, minute, name, radio station, and either weekdays or a single date. The AlertDialog
 * built in onCreateDialog holds every view, and each other method looks up its views through the
 * stored dialog, so they only act once it exists. onResume resets the panel to a new alarm and
 * registers LiveData observers on the view model for alarms and battery warnings. showAlarm wires
 * the panel for a new or an edited alarm and registers the days and selected-radio observers.
 * Saving passes the picker values and the name to the view model, which adds or updates the alarm.
 */
package app.alarm

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import battery.BatteryOptimizationDialog
import battery.BatteryWarningDialog
import com.seldefen.haitiradios.glide.GlideApp
import app.alarm2.Alarm
import app.radios.MinimalRadio
import app.radios.RadioNameAndId
import app.radios3.RadioSelectDialog
import app.settings.AppSettings
import timber.log.Timber
import app.util.ViewModelFactories
import java.util.Calendar
import com.seldefen.haitiradios.R

/**
 * Implements the animation listener so the new-alarm button can be hidden after it fades out. The
 * radio and battery listeners let child dialogs report back here.
 */
class AlarmDialogFragment : DialogFragment(),
    Animation.AnimationListener,
    RadioSelectDialog.RadioSelectListener,
    BatteryWarningDialog.WarningListener {

    /**
     * Set in showAlarm; hidden while the add/edit panel is open and shown again by
     * hideAddAlarmPanel.
     */
    private var newAlarmButton: ImageButton? = null
    /**
     * Set in onCreateDialog; every findViewById in this class goes through it, so views read as
     * null before then.
     */
    private var dialog: AlertDialog? = null
    /**
     * Assigned in setupHourPicker and setupMinutePicker; saveAlarm and updateSaveButton read the
     * current time from these two pickers.
     */
    private var hourPicker: NumberPicker? = null
    private var minutePicker: NumberPicker? = null

    /**
     * Scoped to this fragment rather than to the activity, with a factory built from the activity,
     * so it lives as long as this dialog fragment.
     */
    private val viewModel: AlarmViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { ViewModelFactories.createAlarmViewModelFactory(activity) }
    )

    private val uid: String = "YOUR_STORAGE_UID"

    /**
     * Thumbnails are stored under "<uid>/thumbnails/" in Firebase Storage, and showRadioImage
     * appends "<radioId>.webp" to this reference.
     */
    private val thumbnailStorageRef =
        Firebase.storage.reference.child("$uid/thumbnails/")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Analytics: track when alarm dialog is shown
        context?.let {
            val analytics = FirebaseAnalytics.getInstance(it)
            analytics.logEvent("settings_alarm_dialog_shown", null)
        }

        // Only an explicit true selects the custom dark style; false or a null value falls back to
        // the light material alert theme.
        val themeResId = if (AppSettings.getInstance().darkModeEnabled.value == true)
            R.style.AlertDialogCustom
        else
            android.R.style.Theme_Material_Light_Dialog_Alert

        // Inflated without a parent because the AlertDialog takes it as its custom view.
        val alarmLayout = View.inflate(context, R.layout.dialog_alarm, null)

        val alarmDialog = AlertDialog.Builder(requireContext(), themeResId)
            .setView(alarmLayout)
            .setNegativeButton(getString(R.string.close)) { _, _ -> }
            .create()

        // Must run before the dialog shows its content, since window features can't be requested
        // after the content view is set.
        alarmDialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        this.dialog = alarmDialog
        return alarmDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the root of whichever dialog view has focus, or null when nothing has focus. The
        // visible layout is the one set on the AlertDialog in onCreateDialog.
        return dialog?.currentFocus?.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val activity = activity ?: return
        // Observers are tied to the activity's lifecycle, not the fragment's, so they are removed
        // here; otherwise they would keep updating views of a closed dialog.
        viewModel.alarms.removeObservers(activity)
        viewModel.radioNames.removeObservers(activity)
        viewModel.selectedRadio.removeObservers(activity)
        viewModel.days.removeObservers(activity)
        viewModel.showBatteryWarning.removeObservers(activity)
    }

    override fun onResume() {
        super.onResume()
        val activity = activity ?: return

        Timber.d("Timber: alarm: resuming dialog")

        val wakeUp = activity.getString(R.string.wake_up)
        // Every resume resets the panel to a blank new alarm named with the wake-up text. Because
        // chosen is false, the save button adds rather than updates.
        showAlarm(Alarm(name = wakeUp), false, activity)

        val daysArray = resources.getStringArray(R.array.days_short)
        val listAdapter = AlarmAdapter(daysArray)

        // The list is wired before observing so that the first alarms emission already has an
        // adapter to fill.
        val recyclerView = setupAlarmList(listAdapter)
        observeAlarms(recyclerView, listAdapter)
        observeBatteryWarning()
    }

    private fun setupAlarmList(listAdapter: AlarmAdapter): RecyclerView? {
        // Row clicks route back here: delete asks for confirmation first, and edit opens the panel
        // with that alarm's values.
        listAdapter.onDeleteClick = { alarm ->
            onDeleteClicked(alarm)
        }
        listAdapter.onEditClick = { alarm ->
            onEditClicked(alarm)
        }

        val recyclerView = dialog?.findViewById<RecyclerView>(R.id.rvAlarms)
        recyclerView?.adapter = listAdapter
        recyclerView?.layoutManager = LinearLayoutManager(context)
        return recyclerView
    }

    private fun onDeleteClicked(alarm: Alarm) {
        confirmDelete(alarm)
    }

    private fun onEditClicked(alarm: Alarm) {
        editAlarm(alarm)
    }

    private fun observeAlarms(recyclerView: RecyclerView?, listAdapter: AlarmAdapter) {
        val textView = dialog?.findViewById<TextView>(R.id.tvCurrentAlarms)
        val activity = activity ?: return

        // onResume runs on every return to the dialog; removing first keeps a single observer
        // instead of stacking a new one each time.
        viewModel.alarms.removeObservers(activity)
        viewModel.alarms.observe(activity, Observer { alarmList: List<Alarm>? ->
            if (alarmList.isNullOrEmpty()) {
                context?.let { viewModel.disableAlarmReceiver(it) }
                textView?.text = context?.getString(R.string.no_alarms)
                recyclerView?.visibility = View.GONE
            } else {
                context?.let { viewModel.enableAlarmReceiver(it) }

                // Logging only: each alarm that has a date is printed with that date converted to
                // a readable time.
                for (alarm in alarmList) {
                    val alarmDate = alarm.alarmDate
                    if (alarmDate != null) {
                        val cal = Calendar.getInstance()
                        cal.timeInMillis = alarmDate
                        Timber.d("Timber: alarm: alarm UI list: $alarm, ringing at: %s", cal.time)
                    }
                }

                textView?.text = context?.getString(R.string.pendingAlarms)
                recyclerView?.visibility = View.VISIBLE

                // Posting defers the submit to a later main-thread pass. toList hands the adapter
                // a new list instance, since a ListAdapter skips diffing when given the same list
                // it already holds.
                Handler(Looper.getMainLooper()).post {
                    listAdapter.submitList(alarmList.toList())
                }
            }
        })
    }

    private fun observeBatteryWarning() {
        val activity = activity ?: return

        viewModel.showBatteryWarning.removeObservers(activity)
        viewModel.showBatteryWarning.observe(activity) { show ->
            if (show == true) {
                BatteryWarningDialog(this).show(childFragmentManager, "BatteryWarningDialog")
                // Resetting to false right after showing stops the warning from reappearing when
                // the observer is registered again on the next resume, since LiveData redelivers
                // its latest value.
                viewModel.showBatteryWarning.value = false
            }
        }
    }

    override fun onWarningAccepted() {
        // Accepting the warning opens the battery optimization dialog as a second child dialog of
        // this fragment.
        BatteryOptimizationDialog().show(childFragmentManager, "BatteryOptimizationDialog")
    }

    private fun confirmDelete(alarm: Alarm) {
        Timber.d("Timber: alarm: dialog: starting delete")
        // parentFragmentManager throws when the fragment isn't attached, so the delete
        // confirmation is only shown while this fragment is added.
        if (isAdded) {
            Timber.d("Timber: alarm: dialog: showing confirm delete dialog")
            DeleteAlarmDialog(alarm).show(parentFragmentManager, "DeleteAlarmDialog")
        }
    }

    private fun editAlarm(alarm: Alarm) {
        val activity = activity ?: return

        // Unlike the new-alarm path, editing shows the panel at once without the fade animation.
        if (isAdded) {
            showAlarm(alarm, true, activity)
            newAlarmButton?.visibility = View.GONE
            dialog?.findViewById<ConstraintLayout>(R.id.clAddAlarm)?.visibility = View.VISIBLE
        }
    }

    /**
     * chosen is true when editing an existing alarm and false for a new one. It decides the panel
     * title, whether save updates or adds, and where the radio name comes from.
     */
    private fun showAlarm(alarm: Alarm, chosen: Boolean, context: Context) {
        setPanelTitle(chosen)

        dialog?.findViewById<EditText>(R.id.etAlarmName)?.setText(alarm.name)

        newAlarmButton = dialog?.findViewById(R.id.ibNewAlarm)
        val clAddAlarm = dialog?.findViewById<ConstraintLayout>(R.id.clAddAlarm)
        // The new-alarm click listener is rebound on each call with the given context, and only
        // when the panel view exists.
        if (clAddAlarm != null) {
            newAlarmButton?.setOnClickListener { view ->
                onAddAlarmClicked(clAddAlarm, context, view)
            }
        }

        dialog?.findViewById<Button>(R.id.bChangeRadio)?.setOnClickListener {
            onChangeRadioClicked(it)
        }
        dialog?.findViewById<TextView>(R.id.tvSelectedRadioName)?.text = alarm.radio

        // The pickers are assigned before setupFrequency, because its spinner listener can reach
        // updateSaveButton, which reads both pickers.
        setupHourPicker(alarm.hour, dialog)
        setupMinutePicker(alarm.minute, dialog)
        setupFrequency(alarm, context)
        setupButtons(chosen, alarm)
        updateRadioSelection(chosen, alarm)
    }

    override fun onAnimationRepeat(animation: Animation) {}

    /**
     * A finished animation does not change visibility by itself, so the button is set to GONE
     * here; otherwise it would reappear after fading out.
     */
    override fun onAnimationEnd(animation: Animation) {
        newAlarmButton?.visibility = View.GONE
    }

    override fun onAnimationStart(animation: Animation) {}

    /**
     * Redraws all seven day buttons from the view model's days, giving each one a listener bound
     * to its fresh state.
     */
    private fun onDaysChanged(daysSelected: BooleanArray) {
        for ((index, selected) in daysSelected.withIndex()) {
            setDayButton(index, selected)
        }
    }

    private fun onAddAlarmClicked(clAddAlarm: ConstraintLayout, context: Context, view: View) {
        animateAlarmPanel(view, clAddAlarm, context)
    }

    /**
     * Resets the form to a new alarm, fades the panel in and the button out. The listener on
     * fadeOut hides the button in onAnimationEnd.
     */
    private fun animateAlarmPanel(from: View, to: View, context: Context) {
        val text = context.getString(R.string.wake_up)
        showAlarm(Alarm(name = text), false, context)

        to.visibility = View.VISIBLE
        val fadeIn = AnimationUtils.loadAnimation(this.context, R.anim.fade_in)
        to.startAnimation(fadeIn)

        val fadeOut = AnimationUtils.loadAnimation(this.context, R.anim.fade_out)
        from.startAnimation(fadeOut)
        fadeOut.setAnimationListener(this)
    }

    private fun onChangeRadioClicked(view: View?) {
        // Shown as a child dialog with this fragment as listener, so the user's choice comes back
        // through onRadioSelected.
        RadioSelectDialog(this)
            .show(childFragmentManager, "SelectRadioDialog")
    }

    private fun setupFrequency(alarm: Alarm, context: Context) {
        val currentDialog = dialog ?: return
        val spinner = currentDialog.findViewById<Spinner>(R.id.sFrequency) ?: return
        val adapter = ArrayAdapter.createFromResource(
            context,
            R.array.frequency_array,
            R.layout.spinner_item
        )
        spinner.adapter = adapter
        // Position 0 is the repeating weekday mode and position 1 is a one-off date, so an alarm
        // with isRepeated false starts at position 1.
        spinner.setSelection(if (!alarm.isRepeated) 1 else 0)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                onFrequencySelected(position, currentDialog)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Both the date and the weekday controls are filled from the alarm whichever mode is
        // shown, so switching mode still shows the alarm's own values.
        setupDatePicker(currentDialog, alarm.alarmDate)
        setDays(alarm)
    }

    private fun onFrequencySelected(position: Int, currentDialog: AlertDialog) {
        // Maps spinner position 1 to date mode and every other position to weekday mode.
        val isDateMode = position == 1
        setDateMode(if (isDateMode) 1 else 0, currentDialog)
    }

    /**
     * Mode 1 shows the date button and text, hides the weekday row and rechecks whether the date
     * is past. Any other value shows the weekday row and hides the date controls and past warning.
     */
    private fun setDateMode(mode: Int, currentDialog: AlertDialog) {
        val isDateMode = mode == 1
        // The view model's flag is set first because updateSaveButton reads dateChosen.
        viewModel.dateChosen = isDateMode
        if (isDateMode) {
            currentDialog.findViewById<HorizontalScrollView>(R.id.hsvDaysOfWeek)?.visibility =
                View.GONE
            currentDialog.findViewById<Button>(R.id.bDate)?.visibility = View.VISIBLE
            currentDialog.findViewById<TextView>(R.id.tvDate)?.visibility = View.VISIBLE
            updateSaveButton(currentDialog)
        } else {
            currentDialog.findViewById<HorizontalScrollView>(R.id.hsvDaysOfWeek)?.visibility =
                View.VISIBLE
            currentDialog.findViewById<Button>(R.id.bDate)?.visibility = View.GONE
            currentDialog.findViewById<TextView>(R.id.tvDate)?.visibility = View.GONE
            currentDialog.findViewById<TextView>(R.id.tvPastWarning)?.visibility = View.GONE

            // In weekday mode, save is enabled only if at least one day is set; a null days value
            // counts as no day.
            currentDialog.findViewById<Button>(R.id.bCreateAlarm)?.isEnabled =
                viewModel.days.value?.contains(true) == true
        }
    }

    private fun setPanelTitle(chosen: Boolean) {
        dialog?.findViewById<TextView>(R.id.tvAddAlarmTitle)
            ?.text = getString(if (chosen) R.string.editAlarm else R.string.addAlarm)
    }

    private fun updateRadioSelection(chosen: Boolean, alarm: Alarm) {
        // A new alarm, or one with an empty radio, shows the view model's current selection.
        // Otherwise the alarm's radio is loaded and its name fills in when selectedRadio emits.
        if (!chosen || alarm.radio.length <= 0) {
            viewModel.alarmRadio?.id?.let {
                showRadioImage(it)
            }
            dialog?.findViewById<TextView>(R.id.tvSelectedRadioName)?.text =
                viewModel.alarmRadio?.name
        } else {
            viewModel.loadSelectedRadio(alarm.radio)
            activity?.let { activity ->
                viewModel.selectedRadio.removeObservers(activity)
                viewModel.selectedRadio.observe(activity) { radio ->
                    radio?.let { updateRadioName(it) }
                }
            }
        }
    }

    private fun setDayButton(index: Int, selected: Boolean) {
        val currentDialog = dialog ?: return
        // Index 0 is Monday through index 6 for Sunday, matching the character positions of
        // daysActive; an index outside 0..6 throws from the array access.
        val dayIds = intArrayOf(
            R.id.ibMonday,
            R.id.ibTuesday,
            R.id.ibWednesday,
            R.id.ibThursday,
            R.id.ibFriday,
            R.id.ibSaturday,
            R.id.ibSunday
        )
        val button = currentDialog.findViewById<Button>(dayIds[index])
        if (selected) {
            // Selected days get the positive-colour background and unselected days the grey one.
            button?.setBackgroundResource(R.drawable.layout_rect_round_colorpositive_smallradius)
        } else {
            button?.setBackgroundResource(R.drawable.layout_rect_round_grey_smallradius)
        }
        // The listener captures the state drawn here. toggleDay flips it, and the days
        // observer redraws every button with fresh listeners.
        button?.setOnClickListener { view ->
            onDayToggled(index, selected, currentDialog, view)
        }
    }

    private fun onDayToggled(
        index: Int,
        selected: Boolean,
        currentDialog: AlertDialog,
        view: View
    ) {
        // toggleDay gets the state as drawn rather than a fresh read, and the list it returns
        // decides whether save is enabled.
        val daysList = viewModel.toggleDay(index, selected)
        currentDialog.findViewById<Button>(R.id.bCreateAlarm)?.isEnabled =
            daysList != null && daysList.contains(true)
    }

    override fun onRadioSelected(radio: RadioNameAndId?) {
        // The shared debouncer drops selections that arrive too close together, so a burst of taps
        // loads the radio only once.
        if (AppSettings.getInstance().getDebouncer().tryAcquire()) {
            viewModel.loadAlarmRadio(radio?.id)
            dialog?.findViewById<TextView>(R.id.tvSelectedRadioName)?.text = radio?.name
            radio?.id?.let { showRadioImage(it) }
        }
    }

    /**
     * Called when selectedRadio emits for an alarm being edited; it shows both the thumbnail and
     * the name.
     */
    private fun updateRadioName(selectedRadio: MinimalRadio) {
        showRadioImage(selectedRadio.id)
        dialog?.findViewById<TextView>(R.id.tvSelectedRadioName)?.text = selectedRadio.name
    }

    private fun setDays(alarm: Alarm) {
        val statusArray = booleanArrayOf(false, false, false, false, false, false, false)
        for (index in statusArray.indices) {
            // daysActive is read one character per day, with '1' meaning active. For example,
            // "1000001" selects Monday and Sunday; the string needs at least seven characters.
            val isEnabled = alarm.daysActive[index] == '1'
            statusArray[index] = isEnabled
            setDayButton(index, isEnabled)
        }

        // Publishing the array before observing means the new observer receives it at once and
        // redraws the buttons through onDaysChanged.
        viewModel.days.value = statusArray
        val localActivity = activity ?: return
        viewModel.days.removeObservers(localActivity)
        viewModel.days.observe(localActivity) { daysSelected: BooleanArray? ->
            daysSelected?.let { onDaysChanged(it) }
        }
    }

    private fun setupButtons(chosen: Boolean, alarm: Alarm) {
        val currentDialog = dialog ?: return
        val saveButton = currentDialog.findViewById<Button>(R.id.bCreateAlarm)
        val cancelButton = currentDialog.findViewById<Button>(R.id.bCancel)

        // Cancel only hides the panel without saving; the next showAlarm call resets the fields.
        cancelButton?.setOnClickListener { view ->
            hideAddAlarmPanel(currentDialog, view)
        }
        // chosen and alarm are captured here, so save updates that alarm when editing and adds a
        // new one otherwise.
        saveButton?.setOnClickListener { view ->
            saveAlarm(saveButton, currentDialog, chosen, alarm, view)
        }
    }

    private fun saveAlarm(
        button: Button,
        currentDialog: AlertDialog,
        chosen: Boolean,
        alarm: Alarm,
        view: View
    ) {
        val days = viewModel.days.value
        // In weekly mode a known day selection must contain at least one day
        if (viewModel.dateChosen || days == null || days.contains(true)) {
            // An invalid chosen date returns without saving and leaves the panel open so the user
            // can change it.
            if (viewModel.isChosenDateInvalid()) {
                return
            }
            val alarmNameText = currentDialog.findViewById<EditText>(R.id.etAlarmName) ?: return
            val localActivity = activity ?: return

            // Clearing focus makes a NumberPicker commit any value typed into its text field, so
            // the values read next match what is shown.
            hourPicker?.clearFocus()
            minutePicker?.clearFocus()

            val selectedHour = hourPicker?.value ?: return
            val selectedMinute = minutePicker?.value ?: return

            // Either service may be null; both are passed to the view model as they are.
            val powerManager = activity?.applicationContext
                ?.getSystemService(Context.POWER_SERVICE) as PowerManager?
            val alarmManager = activity?.applicationContext
                ?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

            val alarmName = alarmNameText.text.toString()

            if (chosen) {
                viewModel.updateAlarm(
                    localActivity,
                    alarmManager,
                    powerManager,
                    alarm,
                    alarmName,
                    selectedHour,
                    selectedMinute
                )
            } else {
                viewModel.addAlarm(
                    localActivity,
                    alarmManager,
                    powerManager,
                    alarmName,
                    selectedHour,
                    selectedMinute
                )
            }
            // The panel closes after both the update and the add path.
            hideAddAlarmPanel(currentDialog, view)
        } else {
            // Reached only in weekday mode with an empty day selection; saving is blocked until a
            // day is toggled on again.
            button.isEnabled = false
        }
    }

    private fun hideAddAlarmPanel(currentDialog: AlertDialog, view: View) {
        val clAddAlarm = currentDialog.findViewById<ConstraintLayout>(R.id.clAddAlarm)
        clAddAlarm?.visibility = View.GONE
        val newAlarmButton = currentDialog.findViewById<ImageButton>(R.id.ibNewAlarm)
        newAlarmButton?.visibility = View.VISIBLE
    }

    private fun setupDatePicker(currentDialog: AlertDialog, initialMillis: Long?) {
        // Starts from the current time when the alarm has no date. Calendar months are zero-based,
        // as DatePickerDialog expects, so they pass through unchanged.
        val calendar = Calendar.getInstance()
        if (initialMillis != null) {
            calendar.timeInMillis = initialMillis
        }
        val initialYear = calendar.get(Calendar.YEAR)
        val initialMonth = calendar.get(Calendar.MONTH)
        val initialDay = calendar.get(Calendar.DAY_OF_MONTH)

        dialog?.findViewById<TextView>(R.id.tvDate)?.text =
            viewModel.formatDate(initialYear, initialMonth, initialDay)

        // The listener captures these initial values, so the picker always opens at the alarm's
        // starting date, not at a date picked since.
        currentDialog.findViewById<Button>(R.id.bDate)?.let { button ->
            button.setOnClickListener { view ->
                showDatePicker(initialYear, initialMonth, initialDay, currentDialog, view)
            }
        }
    }

    private fun showDatePicker(
        initialYear: Int,
        initialMonth: Int,
        initialDay: Int,
        currentDialog: AlertDialog,
        view: View
    ) {
        val localContext = activity ?: return
        DatePickerDialog(
            localContext,
            { _, year, month, day ->
                onDateSet(currentDialog, year, month, day)
            },
            initialYear,
            initialMonth,
            initialDay
        ).show()
    }

    private fun onDateSet(currentDialog: AlertDialog, year: Int, month: Int, day: Int) {
        // The save button is rechecked after the text changes, since a date picked in the past
        // must disable it.
        currentDialog.findViewById<TextView>(R.id.tvDate)?.text = viewModel.formatDate(year, month, day)
        updateSaveButton(currentDialog)
    }

    /**
     * Hours range 0..23 and are padded to two digits, so 7 shows as "07"; every change rechecks
     * whether the chosen date and time are past.
     */
    private fun setupHourPicker(currentHour: Int, currentDialog: AlertDialog?) {
        hourPicker = dialog?.findViewById(R.id.nbAlarmHour)
        hourPicker?.minValue = 0
        hourPicker?.maxValue = 23
        hourPicker?.value = currentHour
        hourPicker?.setFormatter { value ->
            formatHourValue(value)
        }

        hourPicker?.setOnValueChangedListener { _, _, _ ->
            currentDialog?.let { updateSaveButton(it) }
        }
    }

    private fun formatHourValue(value: Int): String {
        return String.format("%02d", value)
    }

    /**
     * Minutes range 0..59, with the same two-digit padding and the same past-time recheck as the
     * hour picker.
     */
    private fun setupMinutePicker(currentMinute: Int, currentDialog: AlertDialog?) {
        minutePicker = dialog?.findViewById(R.id.nbAlarmMinutes)
        minutePicker?.minValue = 0
        minutePicker?.maxValue = 59
        minutePicker?.value = currentMinute
        minutePicker?.setFormatter { value ->
            formatMinuteValue(value)
        }
        minutePicker?.setOnValueChangedListener { _, _, _ ->
            currentDialog?.let { updateSaveButton(it) }
        }
    }

    private fun formatMinuteValue(value: Int): String {
        return String.format("%02d", value)
    }

    /**
     * Combines the picker hour and minute with the view model's date text, counting missing
     * pickers as 0. A past time blocks saving only in date mode: with today's date at 09:00 and
     * 07:00 picked, the warning shows and save is disabled. Otherwise, or when parseAlarmDate
     * returns null, the warning hides and save is enabled.
     */
    private fun updateSaveButton(currentDialog: AlertDialog) {
        val selectedAlarmDate = AlarmScheduler().parseAlarmDate(
            hourPicker?.value ?: 0,
            minutePicker?.value ?: 0,
            viewModel.getDateText()
        )

        if (viewModel.dateChosen && selectedAlarmDate != null && AlarmScheduler().isInPast(selectedAlarmDate)) {
            currentDialog
                .findViewById<TextView>(R.id.tvPastWarning)?.visibility = View.VISIBLE
            currentDialog
                .findViewById<Button>(R.id.bCreateAlarm)?.isEnabled = false
        } else {
            currentDialog
                .findViewById<TextView>(R.id.tvPastWarning)?.visibility = View.GONE
            currentDialog
                .findViewById<Button>(R.id.bCreateAlarm)?.isEnabled = true
        }
    }

    /**
     * Does nothing if the dialog or image view is missing. Otherwise Glide loads the webp
     * thumbnail as a bitmap, caches it on disk and shows the radio icon until it arrives.
     */
    private fun showRadioImage(radioId: String?) {
        val imageView = dialog?.findViewById<ImageView>(R.id.ivSelectedRadio) ?: return
        GlideApp.with(this)
            .asBitmap()
            .load(thumbnailStorageRef.child("$radioId.webp"))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_radio)
            .into(imageView)
    }
}
