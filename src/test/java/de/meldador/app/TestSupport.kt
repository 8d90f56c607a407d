/*
 * Shared base for the app's Robolectric UI tests, plus a helper that lists the screen's texts.
 * Each subclass gets MainActivity on a tall xhdpi screen, access to the app's repository and
 * current data, and seeding of an onboarded patient. Its helpers find nodes by text or
 * description, scroll them into view and act on them. They then wait for idle, so the repository
 * and screen have settled before the next assertion.
 */
package de.meldador.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import de.meldador.app.data.AppData
import de.meldador.app.data.Dates
import de.meldador.app.data.Profile
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

/** All texts of the current screen, in layout order. */
fun screenTexts(rule: AndroidComposeTestRule<*, *>): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        // Display texts are collected before the children, so the output follows a depth-first
        // walk; non-empty field contents are added in brackets.
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += "[${it.text}]" }
        n.children.forEach(::walk)
    }
    // The unmerged tree keeps texts that buttons or rows would otherwise merge into one node.
    walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** MainActivity on a tall screen, with helpers to seed data, unlock and use the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** FileProvider caches its roots statically, but each Robolectric test has its own data folder. */
    @Before fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    val app: MeldaDorApp get() = ApplicationProvider.getApplicationContext()
    val repo get() = app.repository
    /**
     * Read on every access, so each assertion sees the latest state the repository published.
     */
    val data: AppData get() = repo.data.value

    /** An onboarded patient, therapy started 100 days ago. */
    fun onboarded(d: AppData = AppData()) = d.copy(
        profile = Profile(
            fullName = "Anna Schulz", email = "anna@example.de", birthDate = "1985-04-02", heightCm = 168.0,
            startWeightKg = 80.0, waistCm = 82.0, therapyStartDate = Dates.parse(Dates.today())!!.minusDays(100).toString(),
            doctorName = "Dr. Lindner", firstDiagnosisDate = "2024-01-15", onboardingDone = true,
        ),
    )

    /** Seeds the data of an onboarded patient and answers the lock screen's fingerprint prompt. */
    fun startUnlocked(transform: (AppData) -> AppData = { it }) {
        // Seeding through update moves the activity from onboarding to the lock screen; the first
        // waitForIdle lets its prompt open before the shadow answers it.
        repo.update { transform(onboarded(it)) }
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
    }

    /**
     * Searches the unmerged tree like screenTexts, whereas click uses the merged tree, where the
     * clickable node carries the text.
     */
    fun text(t: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(t, substring = substring, useUnmergedTree = true)

    fun click(t: String, substring: Boolean = false) {
        rule.onNodeWithText(t, substring = substring).scrolled().performClick()
        rule.waitForIdle()
    }

    fun clickIcon(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        rule.waitForIdle()
    }

    fun type(label: String, value: String) {
        // Fields are found by their label text together with a set-text action, and their whole
        // content is replaced.
        rule.onNode(hasSetTextAction() and hasText(label)).scrolled().performTextReplacement(value)
        rule.waitForIdle()
    }

    /** Scrolls the node into view where it lies in a scrolling column. */
    fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /**
     * Checks only that the node is in the tree, not that it is on screen.
     */
    fun shows(t: String, substring: Boolean = false) = text(t, substring).assertExists()
}
