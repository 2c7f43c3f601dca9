/*
 * Builds client objects for a service trait through a macro that sends each method call through a
 * ClientBuilder: the input is encoded as JSON inside a MethodCall, and the reply comes back as a
 * MethodResponse. The websocket builder tags each call with a fresh id and stores a callback under
 * that id. Its view must be mounted for calls to finish, because only there does the socket
 * connect and route replies, and replies whose id has no callback are dropped. The HTTP builder
 * posts one JSON request per call, with an optional bearer token, and gives single results only.
 */
package rpc

import upickle.default.{ReadWriter, write, read}
import scala.concurrent.Future
import scala.quoted.*
import scala.scalajs.concurrent.JSExecutionContext.Implicits.queue
import scala.concurrent.Promise
import scala.util.Try
import com.raquo.laminar.api.L.*
import org.scalajs.dom
import dom.console
import io.laminext.websocket.*
import sttp.client4.*
import sttp.client4.upicklejson.default.*
import sttp.client4.fetch.FetchBackend
import com.raquo.airstream.core.EventStream
import com.raquo.airstream.eventbus.EventBus

/**
 * Codecs arrive as plain parameters, so implementations pass them with using wherever they encode
 * or decode.
 */
trait ClientBuilder:
    def implement[Input, Output](methodName: String, input: Input, inputCodec: ReadWriter[Input], outputCodec: ReadWriter[Output]): Future[Output]

    def implementStream[Input, Output](methodName: String, input: Input, inputCodec: ReadWriter[Input], outputCodec: ReadWriter[Output]): EventStream[Output]

object ClientBuilder:
    // The builders' inline makeClient splices this; the expansion itself is rpc.macros.makeClientImpl.
    def makeClient[Service: Type, B <: ClientBuilder](builder: Expr[B])(using Quotes): Expr[Service] =
        rpc.macros.makeClientImpl[Service](builder)

case class WebsocketClientBuilder(websocketPath: String) extends ClientBuilder:
    /**
     * Incoming frames are parsed inside Try, so a malformed frame becomes a Left instead of
     * throwing in the decoder.
     */
    private val ws = WebSocket
        .path(websocketPath)
        .receiveText(string => Try(read[MethodResponse](string)).toEither)
        .sendText((methodCall: MethodCall) => write(methodCall))
        .build(managed = true)

    /**
     * Entries are keyed by call id; single calls drop theirs once a reply is handled, and streams
     * keep theirs until Done or Error.
     */
    private val callbacks = collection.mutable.Map.empty[Int, MethodResponse.Value => Unit]

    private var _id: Int = 0
    /**
     * The counter is incremented before it is read, so the first id is 1 and each later call on
     * this builder gets the next number.
     */
    private def nextId: Int = 
        _id += 1
        _id

    /**
     * The quoted this hands the macro this very instance, so the generated methods call implement
     * and implementStream on it.
     */
    inline def makeClient[Service]: Service = ${ClientBuilder.makeClient[Service, WebsocketClientBuilder]('this)}

    override def implement[Input, Output](methodName: String, input: Input, inputCodec: ReadWriter[Input], outputCodec: ReadWriter[Output]): Future[Output] =
        // The call is sent before its callback is stored; this works because a reply can only be
        // dispatched by a later event on the single JavaScript thread.
        val id = sendMethodCall(methodName, input)(using inputCodec)
        val promise = Promise[MethodResponse.Value]() // Will be filled with a Value.Single or a Value.Error
        // Register the callback so that the promise is fulfilled when the response arrives
        callbacks(id) = promise.success
        // Every branch unregisters the id. An Error, or any other value such as Done, fails the
        // returned Future with an exception.
        promise.future.map: output =>
            output match
                case MethodResponse.Value.Single(value) =>
                    callbacks.remove(id)
                    console.info(s"Method $methodName ($id) returned: $value")
                    read[Output](value)(using outputCodec)
                case MethodResponse.Value.Error(error) =>
                    callbacks.remove(id)
                    console.error(s"Method $methodName ($id) failed with error: $error")
                    throw new Exception(error)
                case _ =>
                    callbacks.remove(id)
                    throw new Exception(s"Unexpected message: $output")

    override def implementStream[Input, Output](methodName: String, input: Input, inputCodec: ReadWriter[Input], outputCodec: ReadWriter[Output]): EventStream[Output] = 
        println(s"CALLING STREAMING METHOD: $methodName with $input")
        // Each streaming call gets its own bus, and the registered callback pushes every reply for
        // this id into it.
        val eventBus = new EventBus[MethodResponse.Value]
        val id = sendMethodCall(methodName, input)(using inputCodec)

        callbacks(id) = eventBus.emit
        
        // A Single becomes a one-element stream of the decoded value, Done emits nothing and
        // unregisters, and Error unregisters and throws from the projection.
        eventBus.events.flatMapSwitch: output =>
            output match
                case MethodResponse.Value.Single(value) =>
                    console.info(s"Method $methodName ($id) streamed: $value")
                    EventStream.fromValue(read[Output](value)(using outputCodec))
                case MethodResponse.Value.Done =>
                    console.info(s"Method $methodName ($id) stream done")
                    callbacks.remove(id)
                    EventStream.empty
                case MethodResponse.Value.Error(error) =>
                    console.error(s"Method $methodName ($id) failed with error: $error")
                    callbacks.remove(id)
                    throw new Exception(error)

    /**
     * Returns the id so the caller can register its callback under the same key that travels in
     * the MethodCall.
     */
    private def sendMethodCall[Input: ReadWriter](methodName: String, input: Input): Int = 
        println(s"CALLING METHOD: $methodName with $input")
        val id = nextId
        val methodCall = MethodCall(id, methodName, write(input))
        ws.sendOne(methodCall)
        id

    // Keeps the websocket connected and dispatches each response to the callback registered for its id
    val view = div(
        ws.connect,
        ws.received --> (methodResponse => callbacks.get(methodResponse.id).foreach(callback => callback(methodResponse.value)))
    )

/**
 * The token is a function, so a fresh value is read for each request.
 */
case class HttpClientBuilder(path: String, getJwt: Option[() => String]) extends ClientBuilder:
    inline def makeClient[Service]: Service = ${ClientBuilder.makeClient[Service, HttpClientBuilder]('this)}

    private val backend: WebSocketBackend[Future] = FetchBackend()

    override def implement[Input, Output](methodName: String, input: Input, inputCodec: ReadWriter[Input], outputCodec: ReadWriter[Output]): Future[Output] =
        println(s"CALLING METHOD: $methodName with $input")
        // The id stays 0 because each HTTP reply pairs with its own request.
        val methodCall = MethodCall(0, methodName, write(input)(using inputCodec))
        // With basicRequest, a non-2xx status or a body that fails to decode arrives as a Left.
        val request0 = basicRequest
            .post(uri"$path")
            .body(write(methodCall))
            .contentType("application/json")
            .response(asJson[MethodResponse])
        // The Authorization bearer header is added only when getJwt is Some, and jwt() runs once
        // per request.
        val request = getJwt match
            case Some(jwt) => request0.auth.bearer(jwt())
            case None => request0
        println(s"SENDING REQUEST: ${request.show()}")
        // A Left fails the Future with the path and method name in the message; an Error value
        // fails it with the server's text.
        backend.send(request).map: response =>
            response.body match
                case Left(error) =>
                    throw new Exception(s"Failed to send request to $path/$methodName: $error")
                case Right(methodResponse) =>
                    methodResponse.value match
                        case MethodResponse.Value.Single(value) =>
                            read[Output](value)(using outputCodec)
                        case MethodResponse.Value.Error(error) =>
                            throw new Exception(error)

    override def implementStream[Input, Output](methodName: String, input: Input, inputCodec: ReadWriter[Input], outputCodec: ReadWriter[Output]): EventStream[Output] =
        // This throws as soon as it is called, before any stream is built.
        throw new Exception("STREAMING is not implemented for HttpClientBuilder")

object HttpClientBuilder:
    inline def makeClient[Service](path: String): Service = HttpClientBuilder(path, None).makeClient[Service]
    /**
     * The by-name token is wrapped in a thunk, so it is evaluated again for every request rather
     * than once here.
     */
    inline def makeClient[Service](path: String, getJwt: => String): Service = HttpClientBuilder(path, Some(() => getJwt)).makeClient[Service]
