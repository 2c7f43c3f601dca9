package rpc.macros

import scala.annotation.tailrec
import scala.quoted.{Expr, Quotes, Type, quotes}

/**
 * Fails compilation instead of returning an option when no ReadWriter for T is in scope where the
 * macro expands.
 */
def summonValueCodec[T: Type](using Quotes): Expr[upickle.default.ReadWriter[T]] =
  import quotes.reflect.*
  Expr.summon[upickle.default.ReadWriter[T]]
    .getOrElse(report.errorAndAbort(s"No ReadWriter for ${TypeRepr.of[T]}"))

// Peels off type parameter and parameter lists until the plain result type remains.
@tailrec
def finalReturnType(using Quotes)(typeRepr: quotes.reflect.TypeRepr): quotes.reflect.TypeRepr =
  import quotes.reflect.*
  typeRepr match
    case PolyType(_, _, resultType) => finalReturnType(resultType)
    case MethodType(_, _, resultType) => finalReturnType(resultType)
    case t => t
