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
 * Stand-in for Health Connect, a service of the phone that the host (Robolectric) does not have:
 * an in-memory client that holds the records put in [records] and works out HealthReader's
 * answers from them. The granted permissions are the app's own granted health permissions, as on
 * Android 14 and later. Every member that HealthReader never calls throws.
 */
class HealthConnectStandIn(private val context: Context) : HealthConnectClient by unsupported() {
    companion object {
        val records = mutableListOf<Record>()

        private fun unsupported() = Proxy.newProxyInstance(
            HealthConnectClient::class.java.classLoader, arrayOf(HealthConnectClient::class.java),
        ) { _, method, _ -> throw UnsupportedOperationException(method.name) } as HealthConnectClient

        private val Record.span
            get() = when (this) {
                is StepsRecord -> startTime to endTime
                is ActiveCaloriesBurnedRecord -> startTime to endTime
                is ExerciseSessionRecord -> startTime to endTime
                else -> throw UnsupportedOperationException(javaClass.name)
            }

        private fun inside(range: TimeRangeFilter) =
            records.filter { it.span.first >= range.startTime && it.span.second <= range.endTime }
    }

    override val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions() = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
            .filter { it.startsWith("android.permission.health.") && context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            .toSet()

        override suspend fun revokeAllPermissions() = throw UnsupportedOperationException()
    }

    override val features = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    // A metric whose records are all outside the range is left out, as Health Connect does.
    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        // The request's metrics and range are internal to the library, so they are read through reflection.
        fun <T> field(name: String) = request.javaClass.getMethod("get$name\$connect_client_release").invoke(request) as T
        val found = inside(field("TimeRangeFilter"))
        val longs = mutableMapOf<String, Long>()
        val doubles = mutableMapOf<String, Double>()
        for (metric in field<Set<AggregateMetric<*>>>("Metrics")) {
            val steps = found.filterIsInstance<StepsRecord>()
            val calories = found.filterIsInstance<ActiveCaloriesBurnedRecord>()
            when (metric) {
                StepsRecord.COUNT_TOTAL -> if (steps.isNotEmpty()) longs[metric.metricKey] = steps.sumOf { it.count }
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL -> if (calories.isNotEmpty()) {
                    doubles[metric.metricKey] = calories.sumOf { it.energy.inKilocalories }
                }
                else -> throw UnsupportedOperationException(metric.metricKey)
            }
        }
        return AggregationResult(longs, doubles, emptySet())
    }

    // The page token is the index of the page's first record.
    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val sorted = inside(request.timeRangeFilter).filter { request.recordType.isInstance(it) }.sortedBy { it.span.first }
            .let { if (request.ascendingOrder) it else it.reversed() }
        val first = request.pageToken?.toInt() ?: 0
        val next = first + request.pageSize
        return ReadRecordsResponse(sorted.drop(first).take(request.pageSize) as List<T>, if (next < sorted.size) "$next" else null)
    }
}

/** Hands HealthReader the stand-in; registered in src/test/resources/robolectric.properties. */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String) = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = HealthConnectStandIn(context)
}
