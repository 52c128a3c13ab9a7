package oracle.adf.share.common;

import java.security.PrivilegedExceptionAction;

//
// Privileged action that returns the Class defined by "className" via ClassUtils.forName().
//
public class ClassUtilsForNamePrivAction implements 
  PrivilegedExceptionAction
{
  /**
   * Both fields are set once by the constructors and read only in run(); the action holds no other
   * state.
   */
  String _className = null;
  Class _referenceClass = null;

  // ClassUtilsForNamePrivAction
  //
  //   Supply the name of the className whose Class is to be returned.
  //
  // @param className The name of the class whose Class is to be returned.
  //
  public ClassUtilsForNamePrivAction(String className) {
    this(className, null);
  }

  // ClassUtilsForNamePrivAction
  //
  //   Supply a class to use as a reference for who is requesting
  //   the class info.  Its class loader is used when no context
  //   class loader is set.
  //
  // @param className The name of the class whose Class is to be returned.
  // @param referenceClass A Class object that may be used to affect where the search
  //                       is conducted.
  //
  public ClassUtilsForNamePrivAction(String className, Class referenceClass) {
    _className = className;
    _referenceClass = referenceClass;
  }

  /**
   * The ClassNotFoundException thrown here reaches callers of AccessController.doPrivileged
   * wrapped in a PrivilegedActionException.
   */
  public Class run() throws ClassNotFoundException
  {
    // A null _referenceClass means only the context class loader is used, so with none set,
    // Class.forName receives a null loader and searches the bootstrap loader.
    return ClassUtils.forName(_className, _referenceClass);
  }
} // end ClassUtilsForNamePrivAction
