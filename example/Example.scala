package example

import com.raquo.laminar.api.L.*
import org.scalajs.dom
import rpc.*
import scala.concurrent.Future
import scala.scalajs.concurrent.JSExecutionContext.Implicits.queue

// The methods of the stand-in server in stubs/rpcserver.
trait ExampleService:
  def greet(name: String): Effect[String]
  def add(a: Int, b: Int): Effect[Int]
  def countdown(from: Int): Streamed[Int]

// Open /example/index.html on the stand-in server: greet over the WebSocket, add over HTTP with a token, and a stream.
object Example:
  def main(args: Array[String]): Unit =
    val ws = WebsocketClientBuilder("/ws")
    val wsClient = ws.makeClient[ExampleService]
    val httpClient = HttpClientBuilder.makeClient[ExampleService]("/rpc", "example-token")

    val name = Var("")
    val a = Var("2")
    val b = Var("3")
    val greeting = Var("")
    val sum = Var("")
    val countdownClicks = new EventBus[Unit]

    // Shows a call's result, or its error, in `shown`.
    def showIn(shown: Var[String])(call: Future[Any]): Unit =
      call.onComplete(result => shown.set(result.fold(error => s"Error: ${error.getMessage}", _.toString)))

    render(dom.document.body, div(
      ws.view,
      div(
        input(placeholder := "name", controlled(value <-- name, onInput.mapToValue --> name)),
        button("Greet", onClick --> (_ => showIn(greeting)(wsClient.greet(name.now())))),
        span(child.text <-- greeting)
      ),
      div(
        input(controlled(value <-- a, onInput.mapToValue --> a)),
        " + ",
        input(controlled(value <-- b, onInput.mapToValue --> b)),
        button("Add over HTTP", onClick --> (_ => showIn(sum)(httpClient.add(a.now().toInt, b.now().toInt)))),
        span(child.text <-- sum)
      ),
      div(
        button("Count down from 5", onClick.mapToUnit --> countdownClicks),
        span(child.text <-- countdownClicks.events.flatMapSwitch(_ => wsClient.countdown(5).scanLeft("")(_ + " " + _)))
      )
    ))
