/*
 * Generates at compile time a client for a service type. It declares an anonymous class extending
 * Object and Service with one method per RPC method, and gives each method a body that encodes its
 * arguments and passes them to the client builder. The result is a block that defines this class
 * and instantiates it.
 */
package rpc.macros

import rpc.*

import scala.quoted.*

// Builds an anonymous subclass of Service whose methods forward their calls to the client.
def makeClientImpl[Service: Type](
    clientExpr: Expr[ClientBuilder]
)(using Quotes): Expr[Service] = {
  import quotes.reflect.*

  val methods = RPCMethod.methodsForService[Service]

  val cls = experimental.newClassSym(
    Symbol.spliceOwner,
    "Anon",
    parents =
      List(TypeTree.of[Object], TypeTree.of[Service]).map(_.tpe),
    decls = cls =>
      methods.map(method => Symbol.newMethod(cls, method.name, method.methodType)),
    selfType = None
  )

  val body =
    // Each declared method symbol is paired with an RPC method by position.
    cls.declaredMethods
      .zip(methods)
      .map: (method, rpcMethod) =>
        val methodName = rpcMethod.name
        // Arguments from all parameter lists are flattened into one encoded input value.
        DefDef(
          method,
          argss =>
            val inputExpr =
              rpcMethod.encodeInput(argss.flatten.map(_.asExpr.asTerm))

            (
              rpcMethod.rpcInputType.asType,
              rpcMethod.outputType.asType
            ) match
              case ('[inputType], '[outputType]) =>
                val inputCodec =
                  rpcMethod.rpcInputCodec.asExprOf[upickle.default.ReadWriter[inputType]]
                val outputCodec =
                  rpcMethod.outputCodec.asExprOf[upickle.default.ReadWriter[outputType]]

                Some(
                  if rpcMethod.isStreaming then
                    '{
                      // Streaming methods go to implementStream and all others to implement, each
                      // with the method name and both codecs.
                      ${ clientExpr }.implementStream[inputType, outputType](
                        ${ Expr(methodName) },
                        ${ inputExpr.asExprOf[inputType] },
                        $inputCodec,
                        $outputCodec
                      )
                    }.asTerm
                  else
                    '{
                      ${ clientExpr }.implement[inputType, outputType](
                        ${ Expr(methodName) },
                        ${ inputExpr.asExprOf[inputType] },
                        $inputCodec,
                        $outputCodec
                      )
                    }.asTerm
                )
        )

  val clsDef =
    experimental.ClassDef(cls, List(TypeTree.of[Object], TypeTree.of[Service]), body)
  val newCls =
    // Ascribing Service gives the expression the type Service rather than the anonymous class
    // type.
    Typed(
      Apply(Select(New(TypeIdent(cls)), cls.primaryConstructor), Nil),
      TypeTree.of[Service]
    )

  Block(List(clsDef), newCls).asExprOf[Service]
}
