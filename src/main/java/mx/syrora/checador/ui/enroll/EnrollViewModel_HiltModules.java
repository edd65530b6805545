package mx.syrora.checador.ui.enroll;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EnrollViewModel_HiltModules {
  private EnrollViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds EnrollViewModel to the ViewModel map under its class key, so the view model can be
     * created when requested.
     */
    @Binds
    @IntoMap
    @LazyClassKey(EnrollViewModel.class)
    public abstract ViewModel binds(EnrollViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Records EnrollViewModel's class in the key map. The value is always true and only marks
     * presence.
     */
    @Provides
    @IntoMap
    @LazyClassKey(EnrollViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
