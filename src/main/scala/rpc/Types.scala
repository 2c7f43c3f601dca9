/*
 * Aliases for the stream and effect types that RPC method signatures use.
 */
package rpc

type Streamed[A] = com.raquo.airstream.core.EventStream[A]

type Effect[A] = scala.concurrent.Future[A]
