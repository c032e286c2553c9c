/*
 * Maps each sourcepath directory to the logical package tree rooted there.
 */
package com.nortania.hydra.compiler.classpath

import scala.reflect.io.AbstractFile

case class ClassPathStructure(packages: Map[AbstractFile, LogicalPackage])
