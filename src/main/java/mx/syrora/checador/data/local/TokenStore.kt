/*
 * Keeps the app's session in one encrypted SharedPreferences file named "checador_session", opened
 * through PrefsCifradas. It holds the API tokens and their expiry, the enrollment and
 * device-approval flags, and hand-built JSON copies of the employee and the punch policy. Every
 * write uses apply(), so reads see the new value at once while the disk write is queued. The
 * cached employee and policy are read back inside runCatching, so a missing or malformed entry
 * gives null instead of an exception. clear() removes every key this class writes.
 */
package mx.syrora.checador.data.local

import android.content.Context
import android.content.SharedPreferences

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import mx.syrora.checador.domain.model.Employee
import mx.syrora.checador.domain.model.PunchPolicy
import mx.syrora.checador.domain.model.ScheduleVerdict
import mx.syrora.checador.domain.model.ScheduleWindow
import mx.syrora.checador.domain.model.Worksite

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistencia local de la sesión: tokens del API + datos del empleado y la política
 * (caché). Respaldada por [PrefsCifradas].
 */
@Singleton
class TokenStore @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * The file opens on first access rather than in the constructor. Kotlin's default lazy is
     * synchronized, so concurrent first calls share one instance.
     */
    private val prefs: SharedPreferences by lazy { PrefsCifradas.abrir(context, "checador_session") }

    fun accessToken(): String? = prefs.getString(KEY_ACCESS, null)
    fun refreshToken(): String? = prefs.getString(KEY_REFRESH, null)
    /**
     * Returns 0 when no expiry is stored, the same value save() writes by default, so 0 means the
     * expiry is unknown.
     */
    fun expiresAtEpochSeconds(): Long = prefs.getLong(KEY_EXPIRES, 0L)

    /**
     * All three token keys are written in one edit. A null refresh token removes any stored one,
     * because SharedPreferences treats putString with null as remove.
     */
    fun save(access: String, refresh: String?, expiresAtEpochSeconds: Long = 0L) {
        prefs.edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .putLong(KEY_EXPIRES, expiresAtEpochSeconds)
            .apply()
    }

    /** Registra la aprobación del DISPOSITIVO que devolvió el API. */
    fun markDeviceApproved(approved: Boolean) {
        // The key exists after the first call even when the value is false, which lets
        // deviceApprovedCached tell "not approved" from "unknown".
        prefs.edit().putBoolean(KEY_DEV_APPROVED, approved).apply()
    }

    /** true/false si ya se cacheó la aprobación del dispositivo, o null si aún no se conoce. */
    fun deviceApprovedCached(): Boolean? =
        if (prefs.contains(KEY_DEV_APPROVED)) prefs.getBoolean(KEY_DEV_APPROVED, false) else null

    /**
     * Also drops the enrollment flag and the device approval, so afterwards wasEnrolled() is false
     * and deviceApprovedCached() is null.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_EXPIRES)
            .remove(KEY_EMPLOYEE)
            .remove(KEY_POLICY)
            .remove(KEY_ENROLLED)
            .remove(KEY_DEV_APPROVED)
            .apply()
    }

    /** Marca que el alta ya se completó en este dispositivo. */
    fun markEnrolled() = prefs.edit().putBoolean(KEY_ENROLLED, true).apply()
    /**
     * Defaults to false when markEnrolled was never called or after clear().
     */
    fun wasEnrolled(): Boolean = prefs.getBoolean(KEY_ENROLLED, false)

    // ── Caché de dominio (JSON a mano) ──

    fun saveEmployee(e: Employee) {
        // Null fields are stored as JSONObject.NULL, so the key is always present and
        // cachedEmployee reads it back as null.
        val o = JSONObject()
            .put("id", e.id).put("employeeNumber", e.employeeNumber)
            .put("firstName", e.firstName).put("lastName", e.lastName)
            .put("position", e.position ?: JSONObject.NULL)
            .put("defaultWorksiteId", e.defaultWorksiteId ?: JSONObject.NULL)
            .put("geofenceExempt", e.geofenceExempt).put("isEnrolled", e.isEnrolled)
        prefs.edit().putString(KEY_EMPLOYEE, o.toString()).apply()
    }

    fun cachedEmployee(): Employee? {
        val raw = prefs.getString(KEY_EMPLOYEE, null) ?: return null
        // Any missing key or wrong type makes getString or getBoolean throw, and the whole
        // employee then becomes null.
        return runCatching {
            val o = JSONObject(raw)
            Employee(
                id = o.getString("id"), employeeNumber = o.getString("employeeNumber"),
                firstName = o.getString("firstName"), lastName = o.getString("lastName"),
                position = o.optNullableString("position"),
                defaultWorksiteId = o.optNullableString("defaultWorksiteId"),
                geofenceExempt = o.getBoolean("geofenceExempt"), isEnrolled = o.getBoolean("isEnrolled"),
            )
        }.getOrNull()
    }

    fun savePolicy(p: PunchPolicy) {
        val sites = JSONArray()
        // Worksites keep their list order in the array, and cachedPolicy rebuilds them by index in
        // the same order.
        p.worksites.forEach { ws ->
            sites.put(JSONObject().put("id", ws.id).put("name", ws.name).put("latitude", ws.latitude)
                .put("longitude", ws.longitude).put("radiusMeters", ws.radiusMeters)
                .put("reviewRadiusMeters", ws.reviewRadiusMeters ?: JSONObject.NULL))
        }
        // The verdict is stored as its wire string and read back with ScheduleVerdict.from.
        val o = JSONObject()
            .put("employeeId", p.employeeId).put("offsiteAllowed", p.offsiteAllowed)
            .put("companyAllowsOffsite", p.companyAllowsOffsite).put("offsiteRequiresPhoto", p.offsiteRequiresPhoto)
            .put("enforceScheduleWindow", p.enforceScheduleWindow).put("worksites", sites)
            .put("window", JSONObject()
                .put("verdict", p.window.verdict.wire)
                .put("startsAt", p.window.startsAt ?: JSONObject.NULL)
                .put("endsAt", p.window.endsAt ?: JSONObject.NULL)
                .put("shiftName", p.window.shiftName ?: JSONObject.NULL))
        prefs.edit().putString(KEY_POLICY, o.toString()).apply()
    }

    fun cachedPolicy(): PunchPolicy? {
        val raw = prefs.getString(KEY_POLICY, null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            val sitesArr = o.getJSONArray("worksites")
            val sites = mutableListOf<Worksite>()
            for (i in 0 until sitesArr.length()) {
                val s = sitesArr.getJSONObject(i)
                // Arguments are positional in the order id, name, latitude, longitude, radius and
                // review radius. A stored NULL review radius is checked first because getInt would
                // fail on it.
                sites += Worksite(
                    s.getString("id"), s.getString("name"), s.getDouble("latitude"), s.getDouble("longitude"),
                    s.getInt("radiusMeters"),
                    if (s.isNull("reviewRadiusMeters")) null else s.getInt("reviewRadiusMeters"),
                )
            }
            val w = o.getJSONObject("window")
            PunchPolicy(
                employeeId = o.getString("employeeId"),
                worksites = sites,
                offsiteAllowed = o.getBoolean("offsiteAllowed"),
                companyAllowsOffsite = o.getBoolean("companyAllowsOffsite"),
                offsiteRequiresPhoto = o.getBoolean("offsiteRequiresPhoto"),
                enforceScheduleWindow = o.getBoolean("enforceScheduleWindow"),
                window = ScheduleWindow(
                    verdict = ScheduleVerdict.from(w.getString("verdict")),
                    startsAt = w.optNullableString("startsAt"),
                    endsAt = w.optNullableString("endsAt"),
                    shiftName = w.optNullableString("shiftName"),
                ),
            )
        }.getOrNull()
    }

    /**
     * isNull is true both for an absent key and for JSONObject.NULL. Checking it first stops
     * optString from returning the text "null".
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (isNull(key)) null else optString(key, null)

    /**
     * These strings are the stored key names. Renaming one leaves any value already saved under
     * the old key unread.
     */
    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES = "expires_at"
        const val KEY_EMPLOYEE = "employee_cache"
        const val KEY_POLICY = "policy_cache"
        const val KEY_ENROLLED = "enrolled_here"
        const val KEY_DEV_APPROVED = "device_approved"
    }
}
