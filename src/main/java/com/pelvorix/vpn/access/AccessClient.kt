/*
 * Sends activation, catalogue, directory, metadata, registration and fleet-state requests and
 * returns parsed JSON or typed catalogue responses. Public calls derive a per-attempt client from
 * one base client and bind it to a specific Android Network. They try the VPN network first, then
 * the underlying physical one, and return on the first success. Endpoint calls get a client from
 * transport(), which trusts only that endpoint's certificate, and run through requestDecoded and
 * perform, which turn HTTP status and I/O errors into AccessException values with retry hints.
 * Diagnostic strings and transfer metrics are shared mutable state that every path writes to as it
 * goes.
 */
package com.pelvorix.vpn.access

import android.content.Context
import android.net.Network
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvorix.vpn.connection.ConnectionChecker
import com.pelvorix.vpn.connection.DevelopmentServers
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.InputStream
import java.net.Proxy
import java.security.KeyStore
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * As a Hilt singleton, one instance holds the diagnostics, metrics, dispatcher and connection pool
 * below for every caller in its component.
 */
@Singleton class AccessClient @Inject constructor(private val gson: Gson, private val checker: ConnectionChecker, @ApplicationContext private val context:Context){
    private val catalogueDiagnostics=CatalogueRequestDiagnostics()
    private val catalogueMetrics=CatalogueTransferMetrics()
    internal val catalogueTransferSummary:String get()=catalogueMetrics.summary()
    internal fun resetCatalogueTransferMetrics(){catalogueMetrics.reset()}
    internal fun cataloguePhysicalNetworkHandle():Long?=checker.underlyingNetwork()?.networkHandle
    /**
     * Opens a metrics attempt and always closes it as COMPLETE, CANCELLED or FAILED before
     * returning or rethrowing. The cancellation catch must come before the Exception catch,
     * because CancellationException is itself an Exception and would otherwise be counted as
     * FAILED.
     */
    private suspend fun <T> measureCatalogue(source:String,block:suspend(CatalogueTransferMetrics.Attempt)->T):T{val attempt=catalogueMetrics.start(source);return try{block(attempt).also{attempt.finish(CatalogueTransferMetrics.Outcome.COMPLETE)}}catch(e:CancellationException){attempt.finish(CatalogueTransferMetrics.Outcome.CANCELLED);throw e}catch(e:Exception){attempt.finish(CatalogueTransferMetrics.Outcome.FAILED);throw e}}
    /**
     * Reading returns the latest entry and assigning records a new one, so `+=` reads the latest
     * string and records the extended string as a further history entry.
     */
    var catalogueDiagnostic:String get()=catalogueDiagnostics.latest();set(value){catalogueDiagnostics.record(value)}
    val catalogueRequestHistory:List<String> get()=catalogueDiagnostics.history()
    // Tracing hook; intentionally a no-op.
    private fun trace(stage:String) = Unit
    /**
     * Only clients built by transport() share these. The dispatcher runs at most 8 requests at
     * once across all of them, and the pool keeps no idle connections, so a connection is dropped
     * once its call finishes.
     */
    private val dispatcher=Dispatcher().apply{maxRequests=8}; private val connections=ConnectionPool(0,1,TimeUnit.SECONDS)
    /**
     * Base for the public calls. Redirects are refused, and the long read and call timeouts suit
     * large catalogue downloads. Each call's builder overrides these where it needs to.
     */
    private val publicClient=OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(8,TimeUnit.SECONDS).readTimeout(300,TimeUnit.SECONDS).callTimeout(360,TimeUnit.SECONDS).build()


    /**
     * With an endpoint, only the physical network is tried, through the pinned transport client.
     * Without one, the VPN network is tried first and then the physical one, through the public
     * client. Both routes are cut to 12-second timeouts. An IOException moves on to the next
     * network, and any other exception propagates at once.
     */
    internal suspend fun activate(publicKey:String, registrationToken:String, revision:Int, nodeId:String?=null, endpoint:AccessEndpoint?=null):JsonObject=withContext(Dispatchers.IO){
        val payload=linkedMapOf<String,Any>("version" to 1,"publicKey" to publicKey,"registrationToken" to registrationToken,"catalogueRevision" to revision,"templateId" to "xhttp-direct-v1")
        nodeId?.let{payload["nodeId"]=it}
        val body=gson.toJson(payload).toRequestBody("application/json; charset=utf-8".toMediaType())
        val vpn=checker.vpnNetwork()
        // distinct() drops the second entry when the VPN and underlying lookups return the same
        // Network, so that network is not tried twice.
        val networks=if(endpoint!=null)listOfNotNull(checker.underlyingNetwork()) else listOfNotNull(vpn,checker.underlyingNetwork()).distinct()
        if(networks.isEmpty())throw AccessException("Нет исходной сети для активации подключения.")
        var failure:IOException?=null
        for(network in networks){
            // Stops the loop between attempts once the coroutine is cancelled.
            coroutineContext.ensureActive()
            val routeKind=if(endpoint==null)"public" else "pinned"
            catalogueDiagnostic="activation:$routeKind:request"
            // The socket factory and DNS lookup both bind to the chosen network, and NO_PROXY
            // keeps a configured proxy from routing the call elsewhere.
            val client=(if(endpoint==null)publicClient.newBuilder().socketFactory(network.socketFactory).dns{host->network.getAllByName(host).toList()}.proxy(Proxy.NO_PROXY) else{
                DevelopmentServers.requireApiAllowed(endpoint.host)
                transport(endpoint,network).newBuilder()
            }).readTimeout(12,TimeUnit.SECONDS).callTimeout(12,TimeUnit.SECONDS).build()
            val url=endpoint?.url("/v1/mesh/activate-direct") ?: "https://vpn-gateway.example/v1/free/activate".toHttpUrl()
            try{
                return@withContext client.newCall(Request.Builder().url(url).post(body).build()).awaitCatalogue{response->
                    catalogueDiagnostic="activation:$routeKind:http:${response.code}"
                    readActivationHttpResponse(response)
                }
            }catch(error:IOException){failure=error;coroutineContext.ensureActive();catalogueDiagnostic+=":failed:${error.javaClass.simpleName}"}
        }
        // failure cannot be null here, because the list is non-empty and every iteration either
        // returns or sets it.
        throw AccessFailure.from(requireNotNull(failure))
    }

    /**
     * Loops over networks the same way as activate. bootstrap shortens the timeouts to 25 seconds
     * for reads and 35 for the whole call, and caps the body at 2,000,000 bytes instead of
     * 192,000,000.
     */
    suspend fun publicProfiles(publicKey:String, registrationToken:String, bootstrap:Boolean=false):MeshCatalogueResponse=withContext(Dispatchers.IO){
        val body=gson.toJson(catalogueRequestFields(publicKey, registrationToken, bootstrap))
        val vpn=checker.vpnNetwork()
        val networks=listOfNotNull(vpn,checker.underlyingNetwork()).distinct()
        if(networks.isEmpty())throw AccessException("Нет исходной сети для обновления подключений.")
        var failure:IOException?=null
        for(network in networks){
            coroutineContext.ensureActive()
            // With both networks present, the diagnostics run "public:vpn:request" and then, after
            // an I/O failure, "public:physical:request".
            val source=if(network==vpn)"vpn" else "physical"
            catalogueDiagnostic="public:$source:request"
            val client=publicClient.newBuilder().apply{
                // Without bootstrap, the base client's 300-second read and 360-second call
                // timeouts stay in force.
                if(bootstrap)readTimeout(25,TimeUnit.SECONDS).callTimeout(35,TimeUnit.SECONDS)
            }.socketFactory(network.socketFactory)
                .dns{host->network.getAllByName(host).toList()}.proxy(Proxy.NO_PROXY).build()
            try{
                return@withContext measureCatalogue("public:$source"){attempt->
                    client.newCall(Request.Builder().url("https://vpn-gateway.example/v1/free/register").post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()).awaitCatalogue{
                        attempt.headers(it.code)
                        catalogueDiagnostic="public:$source:http:${it.code}"
                        // 429 and every 5xx code are marked retryable, and 429 also carries a
                        // 60,000 ms retry delay. Any other non-success code is reported as
                        // non-retryable.
                        if(!it.isSuccessful)throw AccessException(when{it.code==429->"Слишком частые запросы обновления. Повторите через минуту.";it.code>=500->"Сервис обновления маршрутов временно недоступен. Попробуйте позже.";else->"Каталог подключений временно недоступен."},it.code==429||it.code>=500,retryAfterMillis=if(it.code==429)60_000L else 0L)
                        // attempt::consumed passes the byte counts from the decoder into the
                        // transfer metrics.
                        readTypedCatalogueResponse(requireNotNull(it.body).byteStream(),if(bootstrap)2_000_000 else FULL_CATALOGUE_LIMIT,gson,attempt::consumed)
                    }
                }.also{coroutineContext.ensureActive()}
            }catch(error:IOException){failure=error;coroutineContext.ensureActive();catalogueDiagnostic+=":failed:${error.javaClass.simpleName}:${AccessFailure.from(error).kind}"}
        }
        throw AccessFailure.from(requireNotNull(failure))
    }

    /**
     * Requires version 1 and between 1 and 64 servers. Each entry must pass validated(), be an
     * allowed transport host, and not be discovery-only. These checks run outside request, so a
     * failed one throws IllegalArgumentException straight from this method.
     */
    suspend fun directory(endpoint:AccessEndpoint):List<AccessEndpoint> =
        request(endpoint,"/v1/directory").let{require(it["version"]?.asInt==1);val items=it.getAsJsonArray("servers");require(items.size() in 1..64);items.map{gson.fromJson(it, AccessEndpoint::class.java).validated().also{candidate->DevelopmentServers.requireTransportAllowed(candidate.host);require(!candidate.discoveryOnly)}}}

    /**
     * The returned server must pass acceptsMetadata on the endpoint that was queried, which ties
     * the metadata to that endpoint.
     */
    suspend fun metadata(endpoint:AccessEndpoint):AccessEndpoint =
        request(endpoint,"/v1/servers/${endpoint.id}").let{require(it["version"]?.asInt==1);gson.fromJson(it.getAsJsonObject("server"), AccessEndpoint::class.java).validated().also{item->require(endpoint.acceptsMetadata(item))}}

    /**
     * Goes through request, so it uses the AccessRetry wrapping and transport's default routing
     * and timeouts.
     */
    suspend fun register(endpoint:AccessEndpoint, publicKey:String, registrationToken:String):JsonObject =
        request(endpoint,"/v1/register",gson.toJson(mapOf("version" to 1,"serverId" to endpoint.id,"publicKey" to publicKey,"registrationToken" to registrationToken,"dedicatedEgress" to true)))

    /**
     * The register-public path sends the call over the physical network with 300/360-second
     * timeouts and a 128,000,000-byte limit, which bootstrap lowers to 2,000,000. It calls
     * requestDecoded directly, so there is no AccessRetry wrapping.
     */
    suspend fun meshProfiles(endpoint:AccessEndpoint,publicKey:String,registrationToken:String,bootstrap:Boolean=false):MeshCatalogueResponse=requestDecoded(endpoint,"/v1/mesh/register-public",gson.toJson(catalogueRequestFields(publicKey,registrationToken,bootstrap,6))){input,limit,observe->readTypedCatalogueResponse(input,if(bootstrap)2_000_000 else limit,gson,observe)}

    private suspend fun request(endpoint:AccessEndpoint,path:String,payload:String?=null):JsonObject=
        AccessRetry.run{requestOnce(endpoint,path,payload)}

    /**
     * Decodes the body to a JsonObject and ignores the progress callback.
     */
    private suspend fun requestOnce(endpoint:AccessEndpoint,path:String,payload:String?):JsonObject=requestDecoded(endpoint,path,payload){input,limit,_->readCatalogueResponse(input,limit)}

    private suspend fun <T>requestDecoded(endpoint:AccessEndpoint,path:String,payload:String?,decode:(InputStream,Int,(Long)->Unit)->T):T{
        DevelopmentServers.requireApiAllowed(endpoint.host)
        // Only the two register paths get a source label, so only they write diagnostics and
        // transfer metrics.
        val nodeSource=if(path in setOf("/v1/mesh/register-isolated","/v1/mesh/register-public"))"node:${endpoint.host}:physical" else null
        nodeSource?.let{catalogueDiagnostic="$it:request"}
        trace("transportStart")
        // The mesh register and state paths must use the physical network and fail when none
        // exists. Other paths pass null, so transport keeps the default routing.
        val transportNetwork=if(path in setOf("/v1/mesh/register-isolated","/v1/mesh/state-isolated","/v1/mesh/register-public","/v1/mesh/state-public"))checker.underlyingNetwork()?:throw AccessException("Нет исходной сети для обновления подключений.") else null
        val client=try{
            // Register paths need the long timeouts for large catalogues. State paths keep
            // transport's 25-second read and 30-second call limits.
            transport(endpoint,transportNetwork).let{if(path in setOf("/v1/mesh/register-isolated","/v1/mesh/register-public")){it.newBuilder().readTimeout(300,TimeUnit.SECONDS).callTimeout(360,TimeUnit.SECONDS).build()}else it}
        }catch(error:CertificateException){nodeSource?.let{catalogueDiagnostic="$it:failed:CERTIFICATE"};throw AccessFailure.from(error)}
        trace("transportReady")
        // A payload makes the request a JSON POST. Without one it stays a GET.
        val request=Request.Builder().url(endpoint.url(path)).header("Accept","application/json").apply{payload?.let{post(it.toRequestBody("application/json; charset=utf-8".toMediaType()))}}.build()
        trace("enqueue")
        // Unlabelled paths skip the metrics attempt entirely.
        if(nodeSource==null)return perform(client,request,nodeSource,endpoint,path,decode,null)
        return measureCatalogue(nodeSource){attempt->perform(client,request,nodeSource,endpoint,path,decode,attempt)}
    }

    private suspend fun <T> perform(client:OkHttpClient,request:Request,nodeSource:String?,endpoint:AccessEndpoint,path:String,decode:(InputStream,Int,(Long)->Unit)->T,attempt:CatalogueTransferMetrics.Attempt?):T{
        // The catches below run in order. Cancellation is rethrown with only a diagnostic. An
        // AccessException of kind RESPONSE leaves the HTTP-code diagnostic in place. An
        // IOException is converted through AccessFailure.from. Anything else becomes an
        // unsupported-data AccessException.
        try{
            return client.newCall(request).awaitCatalogue{response->
                attempt?.headers(response.code)
                trace("response:${response.code}")
                nodeSource?.let{catalogueDiagnostic="$it:http:${response.code}"}
                // A 503 has its own message, but every code of 500 or above is marked retryable.
                if(!response.isSuccessful)throw AccessException(when(response.code){429->"Слишком много запросов. Подождите минуту и повторите.";503->"${endpoint.name} пока не готов выдавать подключения. Попробуйте позднее.";else->"Сервер ${endpoint.name} отклонил запрос подключения."},response.code==429||response.code>=500,retryAfterMillis=if(response.code==429)60_000L else 0L)
                // The limits are 600,000 bytes for the directory, 128,000,000 for the register
                // paths, and 65,536 for every other path.
                val limit=when(path){"/v1/directory"->600_000;"/v1/mesh/register-isolated","/v1/mesh/register-public"->LEGACY_FULL_CATALOGUE_LIMIT;else->64*1024}
                val body=response.body ?: throw AccessException("Сервер вернул пустой ответ.")
                // contentLength() is -1 when the length is unknown, so that case passes this check
                // and only the limit given to decode applies.
                require(body.contentLength()<=limit)
                decode(body.byteStream(),limit){attempt?.consumed(it)}
            }.also{currentCoroutineContext().ensureActive();trace("responseParsed:true")}
        }catch(error:CancellationException){nodeSource?.let{catalogueDiagnostic="$it:cancelled"};throw error}
        catch(error:AccessException){if(error.kind!=AccessFailureKind.RESPONSE)nodeSource?.let{catalogueDiagnostic="$it:failed:${error.kind}"};throw error}
        catch(error:IOException){trace("failure:${error.javaClass.simpleName}");AccessFailure.from(error).also{failure->nodeSource?.let{catalogueDiagnostic="$it:failed:${failure.kind}"}}.let{throw it}}
        catch(error:Exception){trace("responseParsed:false");nodeSource?.let{catalogueDiagnostic="$it:failed:RESPONSE"};throw AccessException("Сервер вернул неподдерживаемые данные подключения.")}
    }

    /**
     * Makes one attempt without AccessRetry and goes out over the physical network, since this is
     * a mesh state path.
     */
    suspend fun fleetState(endpoint:AccessEndpoint,publicKey:String,registrationToken:String):JsonObject=requestOnce(endpoint,"/v1/mesh/state-public",gson.toJson(mapOf("version" to 1,"publicKey" to publicKey,"registrationToken" to registrationToken,"nodeCatalogueVersion" to 6)))

    /**
     * Each call builds a fresh client whose TLS trust comes only from the endpoint's certificate,
     * with redirects and connection retries turned off. Passing a network binds its sockets and
     * DNS to it and bypasses any proxy.
     */
    internal fun transport(endpoint:AccessEndpoint, physicalNetwork:Network?=null):OkHttpClient{
        endpoint.validated()
        // load(null) creates an empty keystore, so the endpoint certificate becomes the only trust
        // anchor.
        val store=KeyStore.getInstance(KeyStore.getDefaultType()).apply{load(null);setCertificateEntry("melissa-api",endpoint.certificate())}
        // single() throws unless the factory yields exactly one X509TrustManager.
        val manager=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply{init(store)}.trustManagers.filterIsInstance<X509TrustManager>().single()
        val trust=SSLContext.getInstance("TLS").apply{init(null, arrayOf<TrustManager>(manager),null)}
        return OkHttpClient.Builder().dispatcher(dispatcher).connectionPool(connections).sslSocketFactory(trust.socketFactory,manager).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).connectTimeout(8,TimeUnit.SECONDS).readTimeout(25,TimeUnit.SECONDS).writeTimeout(10,TimeUnit.SECONDS).callTimeout(30,TimeUnit.SECONDS).apply{if(physicalNetwork!=null){socketFactory(physicalNetwork.socketFactory).dns{physicalNetwork.getAllByName(it).toList()}.proxy(Proxy.NO_PROXY)}}.build()
    }
}
