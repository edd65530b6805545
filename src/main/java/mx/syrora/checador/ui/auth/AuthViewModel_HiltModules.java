package mx.syrora.checador.ui.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AuthViewModel_HiltModules {
  private AuthViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds AuthViewModel to the ViewModel map under its class key, so the view model can be
     * created when requested.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AuthViewModel.class)
    public abstract ViewModel binds(AuthViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Records AuthViewModel's class in the key map. The value is always true and only marks
     * presence.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AuthViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
