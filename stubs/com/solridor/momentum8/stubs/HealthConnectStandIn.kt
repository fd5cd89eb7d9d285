package com.solridor.momentum8.stubs

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Health Connect, which the host (Robolectric) lacks: answers from [records] and the
 * app's granted health permissions, as on Android 14. Members HealthReader never calls throw.
 */
class HealthConnectStandIn(private val context: Context) : HealthConnectClient by Proxy.newProxyInstance(
    HealthConnectClient::class.java.classLoader, arrayOf(HealthConnectClient::class.java),
    { _, method, _ -> throw UnsupportedOperationException(method.name) }) as HealthConnectClient {
    companion object {
        val records = mutableListOf<Record>()

        private fun inside(range: TimeRangeFilter) = records.filter {
            val (start, end) = when (it) {
                is StepsRecord -> it.startTime to it.endTime
                is ActiveCaloriesBurnedRecord -> it.startTime to it.endTime
                else -> (it as ExerciseSessionRecord).startTime to it.endTime
            }
            start >= range.startTime && end <= range.endTime
        }
    }

    override val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions() = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
            .filter { it.startsWith("android.permission.health.") && context.checkSelfPermission(it) == 0 }.toSet()

        // This throws here, while the real PermissionController revokes the app's health
        // permissions.
        override suspend fun revokeAllPermissions() = throw UnsupportedOperationException()
    }

    override val features = object : HealthConnectFeatures {
        // Every feature is reported as available here, while the real client answers according to
        // the installed Health Connect version.
        override fun getFeatureStatus(feature: Int) = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    // A metric with no records in the range is absent. The request's fields are internal.
    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        fun <T> field(name: String) = request.javaClass.getMethod("get$name\$connect_client_release").invoke(request) as T
        val found = inside(field("TimeRangeFilter"))
        val steps = found.filterIsInstance<StepsRecord>().map { it.count }
        val kcal = found.filterIsInstance<ActiveCaloriesBurnedRecord>().map { it.energy.inKilocalories }
        val metrics = field<Set<AggregateMetric<*>>>("Metrics")
        return AggregationResult(
            mapOf(StepsRecord.COUNT_TOTAL.metricKey to steps.sum()).takeIf { StepsRecord.COUNT_TOTAL in metrics && steps.any() }.orEmpty(),
            mapOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.metricKey to kcal.sum())
                .takeIf { ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL in metrics && kcal.any() }.orEmpty(),
            emptySet(),
        )
    }

    // The page token is the index of the page's first record.
    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        // The request's data origin filter is ignored here, while the real client applies it.
        val sorted = inside(request.timeRangeFilter).filter { request.recordType.isInstance(it) }
            .sortedBy { (it as ExerciseSessionRecord).startTime }.let { if (request.ascendingOrder) it else it.reversed() }
        val first = request.pageToken?.toInt() ?: 0
        val next = first + request.pageSize
        return ReadRecordsResponse(sorted.drop(first).take(request.pageSize) as List<T>, if (next < sorted.size) "$next" else null)
    }
}

/** Hands HealthReader the stand-in; robolectric.properties registers it. */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String) = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = HealthConnectStandIn(context)
}
