/*
 * Builds a description of each method declared on a service type, for RPC dispatch during macro
 * expansion. Parameter types fold into one input type. The return wrapper gives the value type and
 * a streaming flag, and upickle codecs are summoned for both. encodeInput packs argument trees
 * into that input shape and call unpacks it, so the two must follow the same arity rules.
 */
package rpc.macros

import com.raquo.airstream.core.EventStream
import upickle.default.ReadWriter

import scala.quoted.*

class RPCMethod[Q <: Quotes](using val quotes: Q)(
  val parentTypeRepr: quotes.reflect.TypeRepr,
  val symbol: quotes.reflect.Symbol
) {

  import quotes.reflect.*

  val methodType: TypeRepr = parentTypeRepr.memberType(symbol)

  /**
   * Curried parameter lists are flattened into one list, and any parameter whose type is a type
   * parameter is dropped.
   */
  val inputTypes: List[TypeRepr] = symbol.paramSymss.flatten
    .map(_.termRef.widenTermRefByName)
    .filterNot(_.typeSymbol.isTypeParam) //Filter out method-level generics

  /**
   * Zero parameters map to Unit and one maps to its own type. Three parameters, for example (Int,
   * String, Boolean), map to Tuple3[Int, String, Boolean].
   */
  val rpcInputType: TypeRepr = inputTypes match {
    case Nil => TypeRepr.of[Unit]
    case tpe :: Nil => tpe
    case tpes =>
      if tpes.length > 22 then report.errorAndAbort("Only support up to 22 arguments")
      defn.TupleClass(tpes.length).typeRef.appliedTo(tpes)
  }

  val (isStreaming: Boolean, outputType: TypeRepr) = finalReturnType(using quotes)(
    symbol.termRef.widenTermRefByName
  ) match {
    case AppliedType(wrapper, List(tpe)) => (wrapper <:< TypeRepr.of[EventStream], tpe)
    // For a wrapper with three type arguments, the last one is the output, and the method counts
    // as streaming when the wrapper's printed name contains ZStream.
    case AppliedType(wrapper, List(_, _, tpe)) =>
      //TODO find ZStream robustly
      (wrapper.toString.contains("ZStream"), tpe)
    case other => report.errorAndAbort("UNHANDLED RETURN TYPE: " + other.show)
  }

  val rpcInputCodec: Expr[ReadWriter[?]] = rpcInputType.asType match
    case '[i] => summonValueCodec[i]

  val outputCodec: Expr[ReadWriter[?]] = outputType.asType match
    case '[o] => summonValueCodec[o]

  def name: String = symbol.name

  def encodeInput(input: List[Term]): Term = input match {
    case Nil => Literal(UnitConstant())
    case a :: Nil => a
    case args if args.length <= 22 => Expr.ofTupleFromSeq(args.map(_.asExpr)).asTerm
    case _ => report.errorAndAbort("Only support up to 22 arguments")
  }

  /**
   * Mirrors encodeInput: two or more inputs are read back as input._1, input._2 and so on, in
   * parameter order.
   */
  def call(service: Term, input: Term): Term = {
    val selected = service.select(symbol)
    inputTypes.length match
      case 0 => selected
      case 1 => selected.appliedTo(input)
      case n =>
        selected.appliedToArgs(List.tabulate(n) { index =>
          accessTupleElement(input)(index)
        })
  }

  private def accessTupleElement(input: Term)(index: Int): Select =
    Select.unique(input, "_" + (index + 1))

}

object RPCMethod {

  def methodsForService[Service: Type](using quotes: Quotes): List[RPCMethod[quotes.type]] = {
    import quotes.reflect.*
    val tpe = TypeRepr.of[Service]
    val methods = tpe.typeSymbol.declaredMethods
    methods.map(m => RPCMethod(TypeRepr.of[Service], m))
  }

}
