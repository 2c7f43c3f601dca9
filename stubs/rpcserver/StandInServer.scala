// Stand-in for the RPC server that a user of this library runs: a Scala.js program for Node.js, with npm's ws and
// Node's http, on localhost (port from PORT, 8080 when unset). It serves the project's files from the folder it is
// started in, answers MethodCalls on the WebSocket path /ws and as POSTs on /rpc, and computes its answers from the input.
package rpcserver

import rpc.{MethodCall, MethodResponse}
import rpc.MethodResponse.Value.*
import upickle.default.{read, write}
import scala.scalajs.js
import scala.util.Try

object StandInServer:
  private val require = js.Dynamic.global.require
  val port: String = js.Dynamic.global.process.env.PORT.asInstanceOf[js.UndefOr[String]].getOrElse("8080")

  // A stream answers with its Singles then Done; any other call with one Single or one Error.
  def answer(call: MethodCall, token: Option[String]): Seq[MethodResponse.Value] = call.name match
    case "add" =>
      val (a, b) = read[(Int, Int)](call.inputJson)
      Seq(Single(write(a + b)))
    case "greet" => read[String](call.inputJson) match
      case "" => Seq(Error("name must not be empty"))
      case name => Seq(Single(write(s"Hello, $name!")))
    case "countdown" => read[Int](call.inputJson) match
      case from if from < 0 => Seq(Error(s"countdown from a negative number: $from"))
      case from => (from to 1 by -1).map(n => Single(write(n))) :+ Done
    case "whoami" => Seq(Single(write(token.getOrElse("anonymous"))))
    case other => Seq(Error(s"Unknown method: $other"))

  def main(args: Array[String]): Unit =
    val server = require("http").createServer: (request: js.Dynamic, response: js.Dynamic) =>
      val path = request.url.toString.takeWhile(_ != '?')
      if request.method.toString == "POST" && path == "/rpc" then
        var body = ""
        request.on("data", (chunk: js.Dynamic) => body += chunk.toString)
        request.on("end", () =>
          val token = request.headers.authorization.asInstanceOf[js.UndefOr[String]].toOption.map(_.stripPrefix("Bearer "))
          Try(read[MethodCall](body)).fold(
            error => response.writeHead(400).end(error.toString),
            call => response.writeHead(200, js.Dictionary("Content-Type" -> "application/json"))
              .end(write(MethodResponse(call.id, answer(call, token).head)))
          )
        )
      else
        require("fs").readFile("." + path, (error: js.Any, data: js.Any) =>
          if error != null then response.writeHead(404).end(s"No file $path")
          else
            val contentType = if path.endsWith(".html") then "text/html" else "text/javascript"
            response.writeHead(200, js.Dictionary("Content-Type" -> contentType)).end(data)
        )
    val sockets = js.Dynamic.newInstance(require("ws").WebSocketServer)(js.Dynamic.literal(server = server, path = "/ws"))
    sockets.on("connection", (socket: js.Dynamic) =>
      socket.on("message", (data: js.Dynamic) =>
        val call = read[MethodCall](data.toString)
        answer(call, None).foreach(value => socket.send(write(MethodResponse(call.id, value))))
      )
    )
    server.listen(port.toInt, () => println(s"Stand-in RPC server on http://localhost:$port"))
