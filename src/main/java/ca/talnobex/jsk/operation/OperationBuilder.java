/*
 * Hands out Operation instances by asking the injected Spring context for an Operation bean on
 * each build call.
 */
package ca.talnobex.jsk.operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class OperationBuilder {

  @Autowired private ApplicationContext context;

  public Operation build() {
    return context.getBean(Operation.class);
  }
}
