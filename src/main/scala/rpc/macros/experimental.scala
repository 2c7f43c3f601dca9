/*
 * Creates class symbols and class definition trees by casting the public quotes reflection values
 * to the compiler's internal types and calling the internal Symbol.newClass and ClassDef.
 * newClassSym makes the symbol first, and ClassDef then builds the tree for that symbol from
 * parent trees and body statements. Each result is cast back to the public reflection type before
 * it is returned.
 */
package rpc.macros

import scala.quoted.*

object experimental {

  def newClassSym(using Quotes)(
    parent: quotes.reflect.Symbol,
    name: String,
    parents: List[quotes.reflect.TypeRepr],
    decls: quotes.reflect.Symbol => List[quotes.reflect.Symbol],
    selfType: Option[quotes.reflect.TypeRepr]
  ): quotes.reflect.Symbol = {
    // The compiler-internal representations behind the public reflection types
    type IDecls = dotty.tools.dotc.core.Symbols.Symbol => List[dotty.tools.dotc.core.Symbols.Symbol]
    type ISymbol = dotty.tools.dotc.core.Symbols.Symbol
    type IType = dotty.tools.dotc.core.Types.Type

    // This cast assumes the Quotes instance is the compiler's QuotesImpl; any other implementation
    // fails here with a ClassCastException.
    val iq = quotes.asInstanceOf[scala.quoted.runtime.impl.QuotesImpl]
    val ir = iq.reflect

    val iparent: ISymbol = parent.asInstanceOf[ISymbol]
    val iparents: List[IType] = parents.asInstanceOf[List[IType]]
    val idecls: IDecls = decls.asInstanceOf[IDecls]
    val iselfType: Option[IType] = selfType.asInstanceOf[Option[IType]]

    // decls is called with the new class symbol and returns that class's member symbols, so the
    // whole function is cast rather than each element.
    val isym: ir.Symbol = ir.Symbol.newClass(iparent, name, iparents, idecls, iselfType)
    isym.asInstanceOf[quotes.reflect.Symbol]
  }

  def ClassDef(using Quotes)(
    cls: quotes.reflect.Symbol,
    parents: List[quotes.reflect.Tree /*TermTree | TypeTree*/ ],
    body: List[quotes.reflect.Statement]
  ): quotes.reflect.ClassDef = {
    import dotty.tools.dotc.ast.Trees.Tree
    type ITermOrTypeTree = Tree[dotty.tools.dotc.core.Types.Type]
    type IBodyElem = dotty.tools.dotc.ast.Trees.Tree[dotty.tools.dotc.core.Types.Type]
    type ISymbol = dotty.tools.dotc.core.Symbols.Symbol

    val iq = quotes.asInstanceOf[scala.quoted.runtime.impl.QuotesImpl]
    val ir = iq.reflect
    val icls: ISymbol = cls.asInstanceOf[ISymbol]
    val iparents: List[ITermOrTypeTree] = parents.asInstanceOf[List[ITermOrTypeTree]]
    val ibody: List[IBodyElem] = body.asInstanceOf[List[IBodyElem]]

    val idef: ir.ClassDef = ir.ClassDef(
      icls,
      iparents,
      ibody
    )

    idef.asInstanceOf[quotes.reflect.ClassDef]
  }
}
