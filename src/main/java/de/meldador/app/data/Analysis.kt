/*
 * Analysis derives body metrics, therapy compliance figures, a traffic-light checklist and a
 * first-person German report from one AppData snapshot. compliance and garmentStats both keep only
 * entries dated on or after the profile's therapy start. gbaCheck turns BMI and WHtR into Ampel
 * states with hint texts. checklist combines compliance, gbaCheck, garmentStats and weightStable
 * into an ordered list of rows, and sufferingReport reuses the same figures to write prose.
 * Nothing is stored between calls, but several results depend on LocalDate.now(), so the same data
 * can give different output on different days.
 */
package de.meldador.app.data

import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

object Analysis {

    /**
     * Height is converted to metres and squared. Example: 80 kg at 165 cm gives 80 / 2.7225 ≈
     * 29.4. Zero or negative input returns null, which also avoids dividing by zero.
     */
    fun bmi(weightKg: Double, heightCm: Double): Double? {
        if (weightKg <= 0 || heightCm <= 0) return null
        val m = heightCm / 100
        return weightKg / (m * m)
    }

    /**
     * Both values are in centimetres, so the units cancel. Example: an 85 cm waist at 165 cm
     * height gives about 0.52. A missing waist or any non-positive value returns null.
     */
    fun whtr(waistCm: Double?, heightCm: Double): Double? {
        if (waistCm == null || waistCm <= 0 || heightCm <= 0) return null
        return waistCm / heightCm
    }

    /** G-BA-Kriterien: BMI und altersabhängige WHtR mit Ampelstatus. */
    fun gbaCheck(profile: Profile, currentWeight: Double?, currentWaist: Double?): GbaCheck {
        // When no current measurement is passed, the profile's baseline values are used instead,
        // so a check is possible before any weight or circumference entry exists.
        val weight = currentWeight ?: profile.startWeightKg
        val waist = currentWaist ?: profile.waistCm
        val bmi = bmi(weight, profile.heightCm)
        val whtr = whtr(waist, profile.heightCm)
        // An unknown age counts as 0, which selects the lowest WHtR limit.
        val age = Dates.ageOf(profile.birthDate) ?: 0
        // The limit is 0.50 under 40 and rises by 0.01 per year from 40. Example: age 45 gives
        // 0.55 and age 49 gives 0.59. From 50 on it stays at 0.60.
        val whtrLimit = when {
            age >= 50 -> 0.60
            age >= 40 -> 0.50 + ((age - 40) * 0.01)
            else -> 0.50
        }
        // The limit is rounded to two decimals for display only; the comparisons below use the
        // unrounded value. String.format uses the default locale, so the decimal separator follows
        // the device settings.
        val whtrLimitStr = "%.2f".format(whtrLimit)

        val bmiAmpel: Ampel
        val bmiHint: String
        // BMI below 32 is green, 32 up to and including 35 is yellow, and above 35 is red. A
        // missing BMI is grey. The yellow hint includes the age-dependent WHtR limit.
        when {
            bmi == null -> {
                bmiAmpel = Ampel.GRAU
                bmiHint = "Größe und Gewicht eintragen, um den BMI zu berechnen."
            }
            bmi < 32 -> {
                bmiAmpel = Ampel.GRUEN
                bmiHint = "BMI unter 32: Standard-Nachweisführung nach G-BA-Richtlinie."
            }
            bmi <= 35 -> {
                bmiAmpel = Ampel.GELB
                bmiHint = "BMI 32-35: Zwingender WHtR-Nachweis (< $whtrLimitStr) und begleitende Ernährungsberatung erforderlich."
            }
            else -> {
                bmiAmpel = Ampel.ROT
                bmiHint = "BMI über 35: Nach G-BA hat eine strukturierte Adipositastherapie Vorrang. Bitte ärztlich abklären."
            }
        }
        val whtrAmpel: Ampel
        val whtrHint: String
        // Green requires a value strictly below the limit, so a WHtR exactly equal to the limit is
        // red.
        when {
            whtr == null -> {
                whtrAmpel = Ampel.GRAU
                whtrHint = "Taillenumfang eintragen, um die WHtR zu berechnen."
            }
            whtr < whtrLimit -> {
                whtrAmpel = Ampel.GRUEN
                whtrHint = "WHtR ${"%.2f".format(whtr)} liegt unter dem altersabhängigen Grenzwert $whtrLimitStr."
            }
            else -> {
                whtrAmpel = Ampel.ROT
                whtrHint = "WHtR ${"%.2f".format(whtr)} liegt über dem Grenzwert $whtrLimitStr. Bei BMI 32-35 ist das ein Ausschlusskriterium."
            }
        }
        // Both status/hint pairs are always returned. checklist decides whether the WHtR pair is
        // shown.
        return GbaCheck(bmi, whtr, bmiAmpel, bmiHint, whtrAmpel, whtrHint)
    }

    /**
     * All counts run from therapyStartDate to today. Without a parseable start, elapsed days are
     * 0, every compression day and MLD session is counted, and the label says the start is not
     * set.
     */
    fun compliance(d: AppData): ComplianceStats {
        val start = Dates.parse(d.profile.therapyStartDate)
        val today = LocalDate.now()
        // A start date in the future would give a negative day count, which is clamped to 0.
        val elapsedDays = if (start != null) ChronoUnit.DAYS.between(start, today).toInt().coerceAtLeast(0) else 0
        // After 183 days progress reaches 1 and is capped there. Example: 92 days gives 92 / 183 ≈
        // 0.50.
        val required = 183
        val progress = (elapsedDays.toFloat() / required).coerceIn(0f, 1f)
        val monthsLabel = if (start != null) {
            // The label uses calendar months plus leftover days. Example: from 15 January to 20
            // March gives "2 Monate, 5 Tage".
            val p = Period.between(start, today)
            val totalMonths = p.years * 12 + p.months
            "$totalMonths Monate, ${p.days} Tage"
        } else {
            "Therapiebeginn nicht gesetzt"
        }
        // When a start exists, entries whose date does not parse are dropped, because a null
        // comparison is not `true`. Without a start, every entry is kept.
        val inRange = d.compressionDays.filter { day ->
            start == null || Dates.parse(day.date)?.let { !it.isBefore(start) } == true
        }
        val worn = inRange.filter { it.worn }
        val daysWorn = worn.size
        // This is the share of documented days marked worn, rounded. Example: 17 of 20 gives 85.
        // It is 0 when nothing is documented. Only worn days with non-null hours feed the average.
        val percent = if (inRange.isNotEmpty()) ((daysWorn * 100.0) / inRange.size).roundToInt() else 0
        val hours = worn.mapNotNull { it.hours }
        val avgHours = if (hours.isNotEmpty()) hours.average() else null
        val mldInRange = d.mldSessions.filter { e ->
            start == null || Dates.parse(e.date)?.let { !it.isBefore(start) } == true
        }
        // Example: 10 sessions over 35 days is 5 weeks, so 2.0 per week. With 0 elapsed days the
        // rate is null rather than a division by zero.
        val weeksElapsed = if (elapsedDays > 0) elapsedDays / 7.0 else null
        val perWeek = if (weeksElapsed != null && weeksElapsed > 0) mldInRange.size / weeksElapsed else null
        // activityCount counts every activity regardless of date, unlike the compression days and
        // MLD sessions.
        return ComplianceStats(
            therapyStart = start,
            daysElapsed = elapsedDays,
            daysRequired = required,
            progress = progress,
            monthsElapsedLabel = monthsLabel,
            daysDocumented = inRange.size,
            daysWorn = daysWorn,
            wornPercent = percent,
            avgHours = avgHours,
            mldCount = mldInRange.size,
            mldPerWeek = perWeek,
            activityCount = d.activities.size
        )
    }

    /** Compliance je eingetragener Flachstrick-Versorgung. */
    fun garmentStats(d: AppData): List<GarmentStat> {
        // This applies the same date filter as compliance, so each garment's denominator equals
        // compliance's daysDocumented.
        val start = Dates.parse(d.profile.therapyStartDate)
        val days = d.compressionDays.filter { day ->
            start == null || Dates.parse(day.date)?.let { !it.isBefore(start) } == true
        }
        // There is one stat per garment, in effectiveGarments order. For each day, an item of this
        // garment type decides whether it was worn. Without such an item, the day's overall worn
        // flag counts instead. So a day logging only another garment, with worn set, also counts
        // for this one.
        return d.profile.effectiveGarments.map { g ->
            val worn = days.count { day ->
                val item = day.items.firstOrNull { it.type == g }
                item?.worn ?: day.worn
            }
            // Hours follow a stricter rule than the worn count. A matching item contributes its
            // hours only if it was worn. Without a matching item, the day's hours are used only
            // when the day has no items at all and was worn.
            val hours = days.mapNotNull { day ->
                val item = day.items.firstOrNull { it.type == g }
                if (item != null) (if (item.worn) item.hours else null)
                else if (day.items.isEmpty() && day.worn) day.hours else null
            }
            // Every garment shares the same days.size denominator. Example: 18 worn out of 20 days
            // gives 90.
            val percent = if (days.isNotEmpty()) ((worn * 100.0) / days.size).roundToInt() else 0
            GarmentStat(g, worn, days.size, percent, if (hours.isNotEmpty()) hours.average() else null)
        }
    }

    /**
     * Compares the last weight entry in list order with the profile start weight. Example: 80 kg
     * to 84 kg gives +5.0. Returns null with no entries or a non-positive start weight.
     */
    fun weightDeviationPercent(d: AppData): Double? {
        val start = d.profile.startWeightKg
        val last = d.weights.lastOrNull()?.kg ?: return null
        if (start <= 0) return null
        return ((last - start) / start) * 100.0
    }

    /**
     * The bound is inclusive: with a 3 % setting, a deviation of -3.0 counts as stable. Null means
     * there is no weight data.
     */
    fun weightStable(d: AppData): Boolean? {
        val dev = weightDeviationPercent(d) ?: return null
        return kotlin.math.abs(dev) <= d.settings.weightStabilityPercent
    }

    /** Vollständige G-BA-Checkliste mit Ampelstatus. */
    fun checklist(d: AppData): List<ChecklistItem> {
        // Rows are appended in a fixed order, and the caller receives them in that sequence.
        // compliance is computed once and reused by several rows.
        val items = mutableListOf<ChecklistItem>()
        val c = compliance(d)
        val p = d.profile

        // Basisdaten
        items += if (p.onboardingDone && p.heightCm > 0 && p.startWeightKg > 0) {
            ChecklistItem("Basisdaten", "Profil und Stadium erfasst (${p.stage.label}, ${p.type.label})", Ampel.GRUEN)
        } else {
            ChecklistItem("Basisdaten", "Profil unvollständig", Ampel.ROT)
        }
        // Erstdiagnose Facharzt
        items += if (p.doctorName.isNotBlank() && p.firstDiagnosisDate.isNotBlank()) {
            ChecklistItem("Erstdiagnose Facharzt", "${p.doctorName}, ${Dates.fmt(p.firstDiagnosisDate)}", Ampel.GRUEN)
        } else {
            ChecklistItem("Erstdiagnose Facharzt", "Arzt und Datum der Erstdiagnose fehlen", Ampel.GELB)
        }
        // G-BA Kriterien
        val check = gbaCheck(p, d.weights.lastOrNull()?.kg, d.circumferences.lastOrNull()?.waist)
        items += ChecklistItem("G-BA BMI-Kriterium", check.bmiHint, check.bmiAmpel)
        // The WHtR row appears only at a BMI of 32 or more, including above 35. A missing BMI
        // counts as 0, so the row is omitted.
        if ((check.bmi ?: 0.0) >= 32.0) {
            items += ChecklistItem("G-BA WHtR-Kriterium", check.whtrHint, check.whtrAmpel)
        }
        // Konservative Therapie 6 Monate
        items += when {
            c.therapyStart == null -> ChecklistItem("6 Monate konservative Therapie", "Therapiebeginn im Profil setzen", Ampel.ROT)
            // progress reaches 1 only after the 183 days set in compliance.
            c.progress >= 1f -> ChecklistItem("6 Monate konservative Therapie", "Erfüllt (${c.monthsElapsedLabel})", Ampel.GRUEN)
            else -> ChecklistItem("6 Monate konservative Therapie", "Läuft: ${c.monthsElapsedLabel} von 6 Monaten", Ampel.GELB)
        }
        // Kompressionstragen
        val garments = garmentStats(d)
        // The per-garment suffix is added only when there is more than one garment. It appends
        // each garment's short name and percent.
        val garmentSuffix = if (garments.size > 1)
            " · " + garments.joinToString(", ") { "${it.garment.short} ${it.percent} %" } else ""
        // The checks run in order. No documented days is red; 85 % or more is green; 65–84 % is
        // yellow; anything lower is red.
        items += when {
            c.daysDocumented == 0 -> ChecklistItem("Kompressionstragen", "Noch keine Tage dokumentiert", Ampel.ROT)
            c.wornPercent >= 85 -> ChecklistItem(
                "Kompressionstragen", "Zu ${c.wornPercent} % erfüllt (${c.daysWorn}/${c.daysDocumented} Tage)$garmentSuffix", Ampel.GRUEN
            )
            c.wornPercent >= 65 -> ChecklistItem(
                "Kompressionstragen", "Zu ${c.wornPercent} % erfüllt, Ausfälle begründen$garmentSuffix", Ampel.GELB
            )
            else -> ChecklistItem("Kompressionstragen", "Nur ${c.wornPercent} % erfüllt$garmentSuffix", Ampel.ROT)
        }
        // Versorgung / Wechselintervall 6 Monate
        val lastOrder = d.orders.maxByOrNull { it.orderDate }
        // The latest supply is the one with the greatest orderDate value as stored.
        items += if (lastOrder == null) {
            ChecklistItem("Flachstrick-Kompression", "Keine Versorgung erfasst", Ampel.GELB)
        } else {
            // ChronoUnit.MONTHS counts complete months, so an order on 31 January checked on 30
            // July gives 5. An unparseable date gives 0, which leads to green.
            val months = Dates.parse(lastOrder.orderDate)?.let { ChronoUnit.MONTHS.between(it, LocalDate.now()) } ?: 0L
            if (months >= 6) ChecklistItem("Flachstrick-Kompression", "Letzte Versorgung vor über 6 Monaten, Wechsel fällig", Ampel.GELB)
            else ChecklistItem("Flachstrick-Kompression", "Versorgung vom ${Dates.fmt(lastOrder.orderDate)}", Ampel.GRUEN)
        }
        // Lymphdrainage
        items += if (c.mldCount == 0) {
            ChecklistItem("Manuelle Lymphdrainage", "Keine Sitzungen erfasst", Ampel.ROT)
        } else if ((c.mldPerWeek ?: 0.0) >= 0.9) {
            ChecklistItem("Manuelle Lymphdrainage", "${c.mldCount} Sitzungen (${"%.1f".format(c.mldPerWeek)}/Woche)", Ampel.GRUEN)
        } else {
            ChecklistItem("Manuelle Lymphdrainage", "${c.mldCount} Sitzungen, Frequenz unter 1x/Woche", Ampel.GELB)
        }
        // Gewicht stabil
        items += when (val stable = weightStable(d)) {
            null -> ChecklistItem("Gewichtsstabilität", "Keine Gewichtseinträge", Ampel.ROT)
            else -> if (stable) ChecklistItem(
                "Gewichtsstabilität", "Stabil (${"%+.1f".format(weightDeviationPercent(d))} % zum Startgewicht)", Ampel.GRUEN
            ) else ChecklistItem(
                "Gewichtsstabilität", "Abweichung ${"%+.1f".format(weightDeviationPercent(d))} % überschreitet ${d.settings.weightStabilityPercent} %", Ampel.ROT
            )
        }
        // Umfänge
        items += when {
            // Four or more measurements are green, one to three are yellow, and none is red.
            d.circumferences.size >= 4 -> ChecklistItem("Umfangsmessungen", "${d.circumferences.size} Messungen erfasst", Ampel.GRUEN)
            d.circumferences.isNotEmpty() -> ChecklistItem("Umfangsmessungen", "${d.circumferences.size} Messungen, alle 2-4 Wochen messen", Ampel.GELB)
            else -> ChecklistItem("Umfangsmessungen", "Keine Messung erfasst", Ampel.ROT)
        }
        // Schmerztagebuch
        items += when {
            // Eight or more diary entries are green; fewer than eight but at least one is yellow.
            d.pains.size >= 8 -> ChecklistItem("Schmerz-/Symptomtagebuch", "${d.pains.size} Einträge", Ampel.GRUEN)
            d.pains.isNotEmpty() -> ChecklistItem("Schmerz-/Symptomtagebuch", "${d.pains.size} Einträge, regelmäßig ergänzen", Ampel.GELB)
            else -> ChecklistItem("Schmerz-/Symptomtagebuch", "Keine Einträge", Ampel.ROT)
        }
        // Fotos
        val poses = d.photos.map { it.pose }.toSet().size
        // Green needs every PhotoPose value to appear somewhere and at least two distinct dates.
        // Each pose does not have to be present on every date.
        val photoDates = d.photos.map { it.date }.toSet().size
        items += when {
            poses == PhotoPose.entries.size && photoDates >= 2 ->
                ChecklistItem("Fotodokumentation", "Alle Ansichten, mehrere Zeitpunkte", Ampel.GRUEN)
            d.photos.isNotEmpty() ->
                ChecklistItem("Fotodokumentation", "${d.photos.size} Fotos, fehlende Ansichten ergänzen", Ampel.GELB)
            else -> ChecklistItem("Fotodokumentation", "Keine Fotos", Ampel.ROT)
        }
        // Pflichtdokumente
        DocCategory.entries.filter { it.required }.forEach { cat ->
            val has = d.documents.any { it.category == cat }
            items += ChecklistItem(cat.label, if (has) "Vorhanden" else "Noch ausstehend", if (has) Ampel.GRUEN else Ampel.ROT)
        }
        // Ernährung bei BMI 32-35
        if ((check.bmi ?: 0.0) in 32.0..35.0) {
            val hasNutrition = d.documents.any { it.category == DocCategory.ERNAEHRUNG } ||
                d.activities.any { it.kind == ActivityKind.ERNAEHRUNG }
            items += ChecklistItem(
                "Ernährungsberatung",
                if (hasNutrition) "Nachweis vorhanden" else "Bei BMI 32-35 erforderlich",
                if (hasNutrition) Ampel.GRUEN else Ampel.ROT
            )
        }
        return items
    }

    /** Erstellt einen automatischen, G-BA-orientierten Leidensbericht aus allen Verlaufsdaten. */
    fun sufferingReport(d: AppData): String {
        // The report is built line by line. line() with no argument adds the blank line that
        // separates paragraphs.
        val p = d.profile
        val c = compliance(d)
        val sb = StringBuilder()
        fun line(s: String = "") { sb.appendLine(s) }

        val age = Dates.ageOf(p.birthDate)
        // The age in parentheses is left out when ageOf returns null.
        line("Persönlicher Leidensbericht von ${p.fullName}${if (age != null) " ($age Jahre)" else ""}")
        line()
        // The date and doctor fragments disappear entirely when blank. Each fragment ends in a
        // space, so the sentence stays well spaced.
        line(
            "Bei mir wurde ${if (p.firstDiagnosisDate.isNotBlank()) "am ${Dates.fmt(p.firstDiagnosisDate)} " else ""}" +
                (if (p.doctorName.isNotBlank()) "durch ${p.doctorName}${if (p.doctorSpecialty.isNotBlank()) " (${p.doctorSpecialty})" else ""} " else "") +
                "ein Lipödem im ${p.stage.label}, ${p.type.label} (${p.type.description}), " +
                "Lokalisation ${p.localization.label}, diagnostiziert."
        )
        line()

        // The whole therapy paragraph, with its garment breakdown and reasons for missed days, is
        // written only when a therapy start is set.
        c.therapyStart?.let { start ->
            line(
                "Seit dem ${Dates.fmt(start)} führe ich konsequent eine konservative komplexe " +
                    "physikalische Entstauungstherapie (KPE) durch, das entspricht bisher ${c.monthsElapsedLabel}. " +
                    "In diesem Zeitraum habe ich an ${c.daysWorn} von ${c.daysDocumented} dokumentierten Tagen " +
                    "(${c.wornPercent} %) meine Flachstrick-Kompressionsversorgung (${p.effectiveGarments.joinToString(", ") { it.label }}) getragen" +
                    (c.avgHours?.let { ", im Durchschnitt ${"%.1f".format(it)} Stunden täglich" } ?: "") + "."
            )
            val gStats = garmentStats(d)
            if (gStats.size > 1) {
                line("Aufgeschlüsselt nach Versorgung: " + gStats.joinToString(", ") { "${it.garment.label} an ${it.percent} % der Tage" } + ".")
            }
            // Reasons come from all compression days, without the date filter. Duplicates are
            // removed, keeping the order of first appearance.
            val reasons = d.compressionDays.filter { !it.worn && it.reason.isNotBlank() }.map { it.reason }.distinct()
            if (reasons.isNotEmpty()) line("Ausfalltage waren begründet durch: ${reasons.joinToString(", ")}.")
            line()
        }
        if (c.mldCount > 0) {
            line(
                "Ich habe ${c.mldCount} Sitzungen manuelle Lymphdrainage wahrgenommen" +
                    (c.mldPerWeek?.let { " (durchschnittlich ${"%.1f".format(it)} pro Woche)" } ?: "") + "."
            )
        }
        // groupBy keeps kinds in order of first occurrence. Every activity is counted, regardless
        // of date.
        val byKind = d.activities.groupBy { it.kind }
        if (byKind.isNotEmpty()) {
            line("Ergänzend habe ich folgende begleitende Maßnahmen durchgeführt: " +
                byKind.entries.joinToString(", ") { "${it.key.label} (${it.value.size}x)" } + ".")
        }
        line()

        // A non-null deviation implies at least one weight entry, so weights.last() has an
        // element. The stability wording uses the same inclusive rule as weightStable.
        weightDeviationPercent(d)?.let { dev ->
            line(
                "Mein Gewicht ist mit ${"%.1f".format(d.weights.last().kg)} kg (Startgewicht ${"%.1f".format(p.startWeightKg)} kg, Abweichung ${"%+.1f".format(dev)} %) " +
                    (if (kotlin.math.abs(dev) <= d.settings.weightStabilityPercent)
                        "über den gesamten Zeitraum stabil geblieben."
                    else "im Verlauf verändert.")
            )
        }
        // Compares the first and last measurements in list order. Example: thigh 62.0 to 64.5
        // gives "+2.5 cm". Sites where either value is null are left out. If none remain, no
        // sentence is written.
        if (d.circumferences.size >= 2) {
            val first = d.circumferences.first()
            val last = d.circumferences.last()
            fun delta(a: Double?, b: Double?): String? = if (a != null && b != null) "${"%+.1f".format(b - a)} cm" else null
            val parts = listOfNotNull(
                delta(first.thighUpperL, last.thighUpperL)?.let { "Oberschenkel links $it" },
                delta(first.thighUpperR, last.thighUpperR)?.let { "Oberschenkel rechts $it" },
                delta(first.calfL, last.calfL)?.let { "Wade links $it" },
                delta(first.calfR, last.calfR)?.let { "Wade rechts $it" },
                delta(first.waist, last.waist)?.let { "Taille $it" }
            )
            if (parts.isNotEmpty()) {
                line(
                    "Trotz Therapie haben sich die Umfänge wie folgt entwickelt " +
                        "(${Dates.fmt(first.date)} bis ${Dates.fmt(last.date)}): ${parts.joinToString(", ")}. " +
                        "Dies zeigt, dass die konservative Therapie die Fettvolumenzunahme nicht aufhalten konnte."
                )
            }
        }
        line()
        if (d.pains.isNotEmpty()) {
            // The surrounding check guarantees at least one entry, so each average is a real
            // number.
            val avgPress = d.pains.map { it.pressurePain }.average()
            val avgHeavy = d.pains.map { it.heaviness }.average()
            val avgRest = d.pains.map { it.restPain }.average()
            line(
                "Ich leide unter anhaltenden Beschwerden. Auf der Schmerzskala (0-10) bewerte ich den " +
                    "Druck- und Berührungsschmerz durchschnittlich mit ${"%.1f".format(avgPress)}, " +
                    "das Schwere- und Spannungsgefühl mit ${"%.1f".format(avgHeavy)} und den Ruheschmerz " +
                    "bzw. das Brennen mit ${"%.1f".format(avgRest)}."
            )
            val allSymptoms = d.pains.flatMap { it.symptoms }
            // Symptoms are sorted by count, highest first. Equal counts keep their
            // first-encountered order, because sortedByDescending is stable.
            val symCounts = allSymptoms.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            if (symCounts.isNotEmpty()) {
                line("Regelmäßig treten folgende Symptome auf: " +
                    symCounts.joinToString(", ") { "${it.key} (${it.value}x dokumentiert)" } + ".")
            }
            line(
                "Die Erkrankung schränkt meinen Alltag erheblich ein (0 = keine, 10 = maximale Einschränkung): " +
                    "Berufsfähigkeit ${"%.1f".format(d.pains.map { it.limitWork }.average())}, " +
                    "Schlafqualität ${"%.1f".format(d.pains.map { it.limitSleep }.average())}, " +
                    "sportliche Betätigung ${"%.1f".format(d.pains.map { it.limitSport }.average())}, " +
                    "Mobilität ${"%.1f".format(d.pains.map { it.limitMobility }.average())}."
            )
            // The last three non-blank notes in list order are quoted and joined with spaces.
            val recentNotes = d.pains.filter { it.note.isNotBlank() }.takeLast(3).map { it.note }
            if (recentNotes.isNotEmpty()) {
                line("Aus meinem Tagebuch: " + recentNotes.joinToString(" ") { "\"$it\"" })
            }
        }
        line()
        line(
            "Trotz konsequenter Ausschöpfung aller konservativen Maßnahmen über mindestens sechs Monate " +
                "besteht keine ausreichende Besserung der Beschwerden. Ich beantrage daher die Kostenübernahme " +
                "der Liposuktion gemäß der Richtlinie des Gemeinsamen Bundesausschusses."
        )
        // The contact sentence appears only if an email or phone value is non-blank.
        val contacts = listOfNotNull(
            p.email.takeIf { it.isNotBlank() }?.let { "E-Mail: $it" },
            p.phone.takeIf { it.isNotBlank() }?.let { "Telefon: $it" }
        )
        if (contacts.isNotEmpty()) {
            line()
            line("Für Rückfragen erreichen Sie mich unter: ${contacts.joinToString(", ")}.")
        }
        return sb.toString()
    }
}
