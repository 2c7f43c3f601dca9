// Links Scala.js IR to JavaScript. Arguments: the IR classpath, then pairs of main class and output folder.
import java.nio.file.{Files, Paths}
import org.scalajs.linker.{PathIRContainer, PathOutputDirectory, StandardImpl}
import org.scalajs.linker.interface.{ModuleInitializer, StandardConfig}
import org.scalajs.logging.{Level, ScalaConsoleLogger}
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global

val classpath = args(0).split(java.io.File.pathSeparator).map(Paths.get(_)).filter(Files.exists(_)).toSeq
val cache = StandardImpl.irFileCache().newCache
/**
 * The IR is loaded once, through the cache, and the same files are linked for every main class
 * below.
 */
val irFiles = Await.result(PathIRContainer.fromClasspath(classpath).flatMap(found => cache.cached(found._1)), Duration.Inf)
val linker = StandardImpl.linker(StandardConfig())
// Arguments after the classpath come in pairs of main class and output folder; that class's main
// method starts the linked program.
for (Array(mainClass, output) <- args.drop(1).grouped(2)) {
  Files.createDirectories(Paths.get(output))
  val linking = linker.link(irFiles,
    Seq(ModuleInitializer.mainMethodWithArgs(mainClass, "main")), PathOutputDirectory(Paths.get(output)), new ScalaConsoleLogger(Level.Warn))
  // Each link is awaited before the next pair starts, so the outputs are written one after
  // another.
  Await.result(linking, Duration.Inf)
}
