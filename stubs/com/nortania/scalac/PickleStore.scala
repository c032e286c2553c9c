// Stand-in for the pickle store of the Scala compiler extended for Hydra, which can't be had.
// The standard compiler stores no pickles here, but what writeTo saves, readFrom loads.
package com.nortania.scalac

import java.io._

import scala.collection.concurrent.TrieMap
import scala.util.Try

/** Pickled symbol information by fully qualified name, shared by the workers. */
class PickleStore(val pickles: TrieMap[String, Array[Byte]]) {

  /** Nothing in the standard compiler reports a potential bug. */
  def potentialBugMessages: Seq[String] = Seq.empty
}

object PickleStore {

  def readFrom(file: File): Try[PickleStore] = Try {
    val in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))
    try new PickleStore(TrieMap(in.readObject().asInstanceOf[Map[String, Array[Byte]]].toSeq: _*))
    finally in.close()
  }

  def writeTo(file: File, store: PickleStore): Try[Unit] = Try {
    Option(file.getParentFile).foreach(_.mkdirs())
    val out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))
    try out.writeObject(store.pickles.readOnlySnapshot().toMap)
    finally out.close()
  }
}
