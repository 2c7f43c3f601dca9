package rpc

import com.raquo.laminar.api.L.*
import org.scalajs.dom
import scala.compiletime.testing.typeCheckErrors
import scala.concurrent.{Future, Promise}
import scala.scalajs.concurrent.JSExecutionContext.Implicits.queue
import scala.scalajs.js.timers.setTimeout
import scala.util.{Success, Try}

// The stand-in server's service.
trait TestService:
  def add(a: Int, b: Int): Effect[Int]
  def greet(name: String): Effect[String]
  def whoami(): Effect[String]
  def countdown(from: Int): Streamed[Int]

/**
 * NoCodec has no upickle ReadWriter and PlainResult returns a plain Int, so client makers for
 * these traits must fail to compile; the last check reads those errors.
 */
class NoCodec
trait NoCodecParameter:
  def take(value: NoCodec): Effect[Int]
trait PlainResult:
  def add(a: Int, b: Int): Int

// Runs in Chromium on src/test/index.html, served by the stand-in server: one line a check, then the summary.
object ClientTests:
  private def expect(actual: Any, expected: Any): Unit =
    if actual != expected then throw Exception(s"got $actual, expected $expected")

  /**
   * Cuts each text to its prefix's length before comparing, so a message with a variable tail
   * still matches; zip stops at the shorter list, so fewer texts than prefixes fail.
   */
  private def expectStart(actual: Seq[String], prefixes: String*): Unit =
    expect(actual.zip(prefixes).map((text, prefix) => text.take(prefix.length)), prefixes)

  /**
   * Future.delegate also turns an exception thrown while starting the call into a failed Future; a
   * success becomes a "no failure but" message that fails the caller's expect.
   */
  private def failureOf(call: => Future[Any]): Future[String] =
    Future.delegate(call).transform(result => Success(result.fold(_.getMessage, value => s"no failure but $value")))

  // A check with no answer within 5 s fails, so that a lost response names its check.
  private def check(name: String)(body: => Future[Any]): Future[Boolean] =
    val timeout = Promise[Any]()
    // The timer is never cleared; when the body wins, firstCompletedOf ignores the later failure.
    setTimeout(5000)(timeout.tryFailure(Exception("no answer within 5 s")))
    Future.firstCompletedOf(Seq(Future.delegate(body), timeout.future)).transform: result =>
      println(result.fold(error => s"FAIL $name: ${error.getMessage}", _ => s"PASS $name"))
      // Every outcome, failure included, becomes a successful Boolean, so the summary counts all
      // checks.
      Success(result.isSuccess)

  def main(args: Array[String]): Unit =
    val ws = WebsocketClientBuilder("/ws")
    val client = ws.makeClient[TestService]
    // Made before the view is mounted, so before the socket opens, and all in flight at once.
    val early = Future.sequence(Seq(client.add(2, 3), client.greet("Ann"), client.whoami(), failureOf(client.greet(""))))
    render(dom.document.body, ws.view)

    // A var, because the bearer-token check reassigns it between two calls and expects each call
    // to send the current value.
    var token = "first"
    val http = HttpClientBuilder.makeClient[TestService]("/rpc", token)
    val checks = Seq(
      check("websocket one-shot calls"):
        early.map(expect(_, Seq(5, "Hello, Ann!", "anonymous", "name must not be empty"))),
      check("websocket streams end at Done or Error"):
        val streamed = Seq(3, -1).map: from =>
          val values = collection.mutable.Buffer.empty[Try[Int]]
          client.countdown(from).recoverToTry.foreach(values += _)(unsafeWindowOwner)
          values
        // The server answers in order, so every streamed value has come when this later call returns.
        client.add(0, 0).map: _ =>
          expect(streamed.head, Seq(Success(3), Success(2), Success(1)))
          expect(streamed(1).map(_.failed.map(_.getMessage)), Seq(Success("countdown from a negative number: -1")))
      ,
      check("http one-shot calls"):
        val failures = Future.sequence(Seq(
          failureOf(http.greet("")),
          failureOf(HttpClientBuilder.makeClient[TestService]("/missing").add(1, 2)),
          failureOf(HttpClientBuilder.makeClient[TestService]("/src/test/index.html").add(1, 2))))
        http.add(2, 3).zip(failures).map:
          case (sum, Seq(emptyName, notFound, notResponse)) =>
            expect(sum, 5)
            expect(emptyName, "name must not be empty")
            expectStart(Seq(notFound, notResponse),
              "Failed to send request to /missing/add: status 404", "Failed to send request to /src/test/index.html/add")
      ,
      check("http bearer token, read again for each call"):
        for
          first <- http.whoami()
          _ = token = "second"
          second <- http.whoami()
        yield expect((first, second), ("first", "second"))
      ,
      check("http streaming is refused"):
        failureOf(Future(http.countdown(1))).map(expect(_, "STREAMING is not implemented for HttpClientBuilder")),
      check("macro compile errors"):
        Future:
          val noCodec = typeCheckErrors("""HttpClientBuilder.makeClient[NoCodecParameter]("/rpc")""")
          val plainResult = typeCheckErrors("""HttpClientBuilder.makeClient[PlainResult]("/rpc")""")
          expectStart((noCodec ++ plainResult).map(_.message), "No ReadWriter for", "UNHANDLED RETURN TYPE")
    )
    // TestRunner matches this line and exits with 0 only when the failed count is 0.
    Future.sequence(checks).foreach: results =>
      println(s"${results.count(identity)} passed, ${results.count(!_)} failed")
