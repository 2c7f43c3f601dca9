package rpc

import scala.scalajs.js
import scala.scalajs.js.Dynamic.{global, literal}

// Runs the browser tests for `mvn test` on Node.js: starts the stand-in server in this process, opens the test page in
// Debian's Chromium through playwright-core, echoes the page's console, and exits non-zero when a check fails or no
// summary line comes within a minute.
object TestRunner:
  def main(args: Array[String]): Unit =
    rpcserver.StandInServer.main(Array.empty)
    val summary = """(\d+) passed, (\d+) failed""".r
    js.timers.setTimeout(60000):
      println("No summary line within a minute")
      global.process.exit(1)
    val options = literal(
      executablePath = "/usr/bin/chromium",
      args = js.Array("--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update", "--disable-sync")
    )
    global.require("playwright-core").chromium.launch(options)
      .`then`((browser: js.Dynamic) => browser.newPage())
      .`then`: (page: js.Dynamic) =>
        page.on("pageerror", (error: js.Dynamic) => println(s"Page error: $error"))
        page.on("console", (message: js.Dynamic) =>
          val text = message.text().toString
          println(text)
          text match
            case summary(_, failed) => global.process.exit(if failed == "0" then 0 else 1)
            case _ =>
        )
        page.goto(s"http://localhost:${rpcserver.StandInServer.port}/src/test/index.html")
