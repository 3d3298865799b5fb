/*
 * Returns a product's data point config text by product key, looking first in an in-memory map,
 * then in a "<productKey>.json" file under the app's files directory, then on the network. Network
 * results are written to both the map and the file. A file older than seven days is still returned
 * at once, while a background fetch replaces it. The map and folder live in the companion, so
 * initWithDomain sets them for every instance and should run before any read.
 */
package com.gizwits.smart.sdk.core.data.repository

import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.log.GizLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Cache map and folder names live in the companion, so every instance, including each new one
 * `getInstance()` returns, shares them.
 */
class DataPointConfigRepository(private val openApiDataSource: OpenApiDataSource = OpenApiDataSource.getInstance()) {


    /**
     * Empties the shared map so configs from another domain are not served; the domain "cn" gives
     * the folder "productConfig/cn".
     */
    fun initWithDomain(domain:String){
        configCache= ConcurrentHashMap()
        folderName = "${parentPath}/${domain}"
    }

    suspend fun getDataPointConfig(productKey:String):String?{
        return getCache(productKey)
    }

    /**
     * Overwriting the file also resets its modified time, which restarts the seven-day window
     * checked in getCache.
     */
    private fun saveCache(productKey:String,content:String){
        GizLog.logger.d("保存数据点配置文件到本地%s",productKey)
        configCache[productKey] = content
        val fileName = "${productKey}.json"
        val folderPath = File(GizSDKManagerImpl.applicationContext.filesDir,folderName)
        folderPath.mkdirs()
        File(folderPath,fileName).writeText(content)
    }


    private suspend fun getCache(productKey:String):String?{
        val value = configCache[productKey]
        if (value!=null){
            return value
        }

        val fileName = "${productKey}.json"
        val folderPath = File(GizSDKManagerImpl.applicationContext.filesDir,folderName)
        val file = File(folderPath, fileName)

        if (file.exists()) {
            val content = file.readText()
            // 7天过期逻辑
            val sevenDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
            // A file written eight days ago is older than now minus seven days, so its content is
            // returned and a refresh starts.
            if (file.lastModified() < sevenDaysAgo) {
                GizLog.logger.d("配置文件过期")
                GlobalScope.launch(Dispatchers.IO){
                    GizLog.logger.d("异步获取新的配置文件")
                    getConfigWithNetwork(productKey)
                }
            }
            // The stale text stays in the map until the background fetch's saveCache replaces it.
            configCache[productKey] = content
            return content
        } else{
            GizLog.logger.d("文件不存在，去云端获取")
            return getConfigWithNetwork(productKey)
        }
    }

    /**
     * On failure nothing is stored, so the next call tries the network again.
     */
    private suspend fun getConfigWithNetwork(productKey:String):String?{
        val result = openApiDataSource.fetchDataPointConfig(productKey)
        return result.fold(
            onSuccess = {
                saveCache(productKey,it)
                it
            },

            onFailure = {
                GizLog.logger.d("getDataPointConfig error: %s",it.toString())
                null
            }
        )
    }

    /**
     * Drops one product's cached config, in memory and on disk, so the next getDataPointConfig
     * fetches it again.
     */
    fun invalidateDataPointConfig(productKey: String) {
        configCache.remove(productKey)
        File(File(GizSDKManagerImpl.applicationContext.filesDir, folderName), "${productKey}.json").delete()
    }

    /**
     * Removes the files of every domain, but leaves the in-memory map as it is.
     */
    fun cleanCache(){
        val folderPath = File(GizSDKManagerImpl.applicationContext.filesDir,parentPath)
        folderPath.deleteRecursively()
    }

    companion object {
        fun getInstance(): DataPointConfigRepository = DataPointConfigRepository()

        private var parentPath =  "productConfig"
        private var folderName = "productConfig"
        // Read and written from several threads, the background refresh among them.
        private var configCache: MutableMap<String,String> = ConcurrentHashMap()
    }
}
